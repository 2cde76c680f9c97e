/*
 * Drives every ZonaApiImpl call once, plus one DownloadZonaApiImpl download, against a live
 * backend and prints each result. One HttpClient serves both classes and is closed only after the
 * last call. Some calls feed later ones: the app data supplies the VPAID script URL, and the first
 * episode supplies an episode key. A missing argument, an empty episode list or any failed request
 * ends the run with an exception.
 */
package mobi.quasatec.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import mobi.quasatec.data.model.RequestBody
import mobi.quasatec.data.model.request.AnalyticRequest
import mobi.quasatec.data.model.request.FeedbackRequest
import mobi.quasatec.data.model.request.RelationsRequest
import mobi.quasatec.data.model.request.UrlStatusRequest
import java.io.File

/**
 * The caller's part: builds the HttpClient as the library needs it (JSON in both directions,
 * HttpTimeout for downloadFile) and makes every call once against the backend at args[0].
 */
fun main(args: Array<String>) = runBlocking {
    // With no argument this throws ArrayIndexOutOfBoundsException before any request is made.
    val baseUrl = args[0]
    val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json() }
        install(HttpTimeout)
        defaultRequest { contentType(ContentType.Application.Json) }
    }
    // By the URLs the unit tests expect, the third argument is sent as movie_source_types on
    // listing, search and source queries, so here it is 1.
    val api = ZonaApiImpl(baseUrl, httpClient, "1")
    // The six flags go out as query parameters in order: app_type, hasLeanbackFeature, hasCamera,
    // hasTouchscreen, isInTouchMode and hasGps. The result is a pair of the decoded AppData and
    // the Date header.
    val appData = api.getAppData("tv", false, false, true, true, false)
    println("app data: $appData")
    println("client IP: ${api.getClientIP()}")
    println("tv: ${api.getTv()}")
    println("movies: ${api.getMovies(0, 2)}")
    println("serials: ${api.getSerials(0, 2)}")
    println("movie by id: ${api.getMovie("2")}")
    println("movie by link: ${api.getMovieByLink("iron-valley")}")
    println("search: ${api.search("harbour", 0, 10)}")
    println("suggestions: ${api.getSuggestions("north")}")
    println("recommendations: ${api.getRecommendations()}")
    println("filtered movies: ${api.getFilterMovies(RequestBody(null, 2021, 0, 10))}")
    println("filtered serials: ${api.getFilterSerials(RequestBody("winter", null, 0, 10))}")
    // Kept because getVideoSource below needs a key from it; first() throws NoSuchElementException
    // if the serial has no episodes.
    val episodes = api.getEpisodes(101)
    println("episodes: $episodes")
    // A null episode key asks for the title's sources without any episode_key parameter.
    println("video sources: ${api.getVideoSource(301, null)}")
    println("episode video sources: ${api.getVideoSource(401, episodes.first().key)}")
    println("filmography: ${api.getFilmography("7")}")
    println("relations: ${api.getRelations(RelationsRequest(1))}")
    // getJsCode fetches the absolute URL from the app data as is and returns the body as raw text.
    println("js code: ${api.getJsCode(appData.first.vpaid.url)}")
    // Reports that an ad URL answered 404; the reply is a VastResponse with the ad URLs still to
    // be used.
    println("url status: ${api.sendUrlStatus(UrlStatusRequest("$baseUrl/vast/1.xml", 404))}")
    api.reportError("player_error", AnalyticRequest("playback stopped"))
    api.userFeedback(FeedbackRequest("user@example.com", "works"))
    val log = File.createTempFile("logcat", ".txt").apply { writeText("I/Player: started\n") }
    api.sendLog(log)
    println("reported an error, sent feedback and a log")
    // The download reuses the same client. The stream is read inside the handler, as both download
    // tests also do.
    DownloadZonaApiImpl(httpClient).downloadFile("$baseUrl/download/logcat.txt") { name, length, stream ->
        println("download: $name, $length bytes: ${stream.readBytes().decodeToString()}")
    }
    // Closed last, because every call above, the download included, needs the client open.
    httpClient.close()
}
