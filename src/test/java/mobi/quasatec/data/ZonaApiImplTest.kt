/*
 * Runs ZonaApiImpl against a MockEngine that records every request and answers with a canned body.
 * Each test then checks the decoded results and the exact method, URL and body sent. The recorded
 * list is compared as a whole, so each test relies on starting with it empty. mockClient builds
 * the same client setup for the download tests in this package.
 */
package mobi.quasatec.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import mobi.quasatec.data.model.AppData
import mobi.quasatec.data.model.Channel
import mobi.quasatec.data.model.Episode
import mobi.quasatec.data.model.Movie
import mobi.quasatec.data.model.RequestBody
import mobi.quasatec.data.model.Vpaid
import mobi.quasatec.data.model.request.AnalyticRequest
import mobi.quasatec.data.model.request.FeedbackRequest
import mobi.quasatec.data.model.request.RelationsRequest
import mobi.quasatec.data.model.request.UrlStatusRequest
import mobi.quasatec.data.model.response.ClientInfo
import mobi.quasatec.data.model.response.MoviesResponse
import mobi.quasatec.data.model.response.VastResponse
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * A client configured as the README's example configures it, answered by handler.
 */
fun mockClient(handler: MockRequestHandler) = HttpClient(MockEngine(handler)) {
    // Decodes the JSON responses into the model classes and encodes request objects as JSON
    // bodies.
    install(ContentNegotiation) { json() }
    install(HttpTimeout)
    // Every request gets a JSON content type unless it sets its own.
    defaultRequest { contentType(ContentType.Application.Json) }
}

class ZonaApiImplTest {
    /**
     * Filled in call order by the mock handler, so the expected lists must follow the order of the
     * calls.
     */
    private val requests = mutableListOf<HttpRequestData>()
    private val movies = """{"movies":[{"id":1,"kinopoiskId":301,"title":"Dune","year":2021}]}"""
    private val movie = MoviesResponse(listOf(Movie(1, 301, "Dune", 2021)))
    /**
     * Holds every key that Vpaid decodes, including a nested map and an integer timeout; later
     * tests delete keys from it to test decoding failures.
     */
    private val vpaid = """{"vpaid":{"url":"u","readyEvent":"r","prefix":"p","intercept":{"a":{"b":"c"}},"timeout":5}}"""

    private fun api(
        headers: Headers = headersOf(HttpHeaders.ContentType, "application/json"),
        body: (HttpRequestData) -> String,
    ) = ZonaApiImpl("http://backend", mockClient { requests += it; respond(body(it), headers = headers) }, "2")

    @Test
    fun getRequestsCarryTheirQueryAndDecodeTheBody() = runBlocking {
        val api = api { movies }
        assertEquals(movie, api.getMovies(1, 2))
        assertEquals(movie, api.getSerials(3, 4))
        assertEquals(movie, api.search("du ne", 0, 5))
        assertEquals(movie, api.getSuggestions("du"))
        // Compared by list, since getRecommendations returns a RecommendationsResponse, which
        // never equals a MoviesResponse.
        assertEquals(movie.movies, api.getRecommendations().movies)
        assertEquals(movie, api.getMovie("1"))
        assertEquals(movie, api.getMovieByLink("dune"))
        assertEquals(movie, api.getFilmography("7"))
        // getJsCode returns the body text unparsed, so it equals the JSON string itself, and its
        // absolute URL bypasses the backend base.
        assertEquals(movies, api.getJsCode("http://cdn/vpaid.js"))
        // Query values are form-encoded, so "du ne" becomes du+ne. getMovie and getMovieByLink put
        // their argument in the path. getFilmography puts it in both the path and an id parameter.
        assertEquals(
            listOf(
                "GET http://backend/getMovies?offset=1&limit=2&movie_source_types=2",
                "GET http://backend/getSerials?offset=3&limit=4&movie_source_types=2",
                "GET http://backend/search?query=du+ne&offset=0&limit=5&movie_source_types=2",
                "GET http://backend/getSuggestions?query=du&movie_source_types=2",
                "GET http://backend/getRecommendations?movie_source_types=2",
                "GET http://backend/id/1",
                "GET http://backend/link/dune",
                "GET http://backend/person/7?id=7",
                "GET http://cdn/vpaid.js",
            ),
            requests.map { "${it.method.value} ${it.url}" },
        )
    }

    @Test
    fun tvEpisodesAndVideoSourcesSendEpisodeKeyOnlyWhenNotEmpty() = runBlocking {
        val api = api {
            // Routing by path lets one client serve all three shapes; getVideoSources falls
            // through to the urls object.
            when (it.url.encodedPath) {
                "/getTv" -> """[{"id":1,"name":"News","url":"tv"}]"""
                "/getEpisodes" -> """[{"season":1,"episode":2,"title":"Thaw","key":"k"}]"""
                else -> """{"urls":["v"]}"""
            }
        }
        assertEquals(listOf(Channel(1, "News", "tv")), api.getTv())
        assertEquals(listOf(Episode(1, 2, "Thaw", "k")), api.getEpisodes(101))
        assertEquals(listOf("v"), api.getVideoSource(401, "k").urls)
        // An empty episode key, like null, leaves episode_key out of the URL, as the last expected
        // URL shows.
        assertEquals(listOf("v"), api.getVideoSource(301, "").urls)
        assertEquals(
            listOf(
                "http://backend/getTv",
                "http://backend/getEpisodes?id=101&movie_source_types=2",
                "http://backend/getVideoSources?kinopoisk_id=401&movie_source_types=2&episode_key=k",
                "http://backend/getVideoSources?kinopoisk_id=301&movie_source_types=2",
            ),
            requests.map { it.url.toString() },
        )
    }

    @Test
    fun postsSendTheirBodies() = runBlocking {
        // Only /urlStatus needs a VastResponse-shaped reply; reportError, userFeedback and sendLog
        // receive the movies body too.
        val api = api { if (it.url.encodedPath == "/urlStatus") """{"urls":["v"]}""" else movies }
        val filter = RequestBody("du", null, 0, 10)
        assertEquals(movie, api.getFilterMovies(filter))
        assertEquals(movie, api.getFilterSerials(filter))
        assertEquals(movie.movies, api.getRelations(RelationsRequest(1)).movies)
        assertEquals(VastResponse(listOf("v")), api.sendUrlStatus(UrlStatusRequest("u", 404)))
        api.reportError("crash", AnalyticRequest("boom"))
        api.userFeedback(FeedbackRequest("a@b", "ok"))
        api.sendLog(File.createTempFile("log", ".txt").apply { writeText("line 1") })
        // The null year is written out as "year":null rather than dropped.
        val filterJson = """{"title":"du","year":null,"offset":0,"limit":10}"""
        assertEquals(
            listOf(
                """POST http://backend/getMovies $filterJson""",
                """POST http://backend/getSerials $filterJson""",
                """POST http://backend/getRelations {"id":1}""",
                """POST http://backend/urlStatus {"url":"u","status":404}""",
                """POST http://backend/reportError?event=crash {"message":"boom"}""",
                """POST http://backend/userFeedback {"email":"a@b","message":"ok"}""",
                """POST http://backend/logcat line 1""",
            ),
            requests.map { "${it.method.value} ${it.url} ${it.body.toByteArray().decodeToString()}" },
        )
    }

    @Test
    fun appDataSendsFlagsAndReturnsTheDateHeader() = runBlocking {
        val date = "Tue, 15 Dec 2026 10:00:00 GMT"
        // These headers replace the default, so this response carries only a Date header, and
        // getAppData returns that header's text as the pair's second value.
        val (appData, lastModified) = api(headersOf(HttpHeaders.Date, date)) { vpaid }
            .getAppData("tv", true, false, true, false, true)
        assertEquals(AppData(Vpaid("u", "r", "p", mapOf("a" to mapOf("b" to "c")), 5)), appData)
        assertEquals(date, lastModified)
        assertEquals(
            "http://backend/getMetadata?app_type=tv&hasLeanbackFeature=true&hasCamera=false" +
                "&hasTouchscreen=true&isInTouchMode=false&hasGps=true",
            requests.single().url.toString(),
        )
    }

    @Test
    fun appDataWithoutDateIsEmptyAndAVpaidMissingAKeyFails() = runBlocking<Unit> {
        // With no Date header, the second value of the pair is an empty string rather than null.
        assertEquals("", api { vpaid }.getAppData("tv", false, false, false, false, false).second)
        assertFailsWith<SerializationException> {
            // Removing prefix makes decoding throw SerializationException, so every Vpaid key
            // shown must be present.
            api { vpaid.replace(""""prefix":"p",""", "") }.getAppData("tv", false, false, false, false, false)
        }
    }

    @Test
    fun clientIpIsNullOnAnEmptyBodyOrAFailedRequest() = runBlocking {
        assertEquals(ClientInfo("10.0.0.1"), api { """{"ip":"10.0.0.1"}""" }.getClientIP())
        // An empty body yields null instead of a decoding exception.
        assertNull(api { "" }.getClientIP())
        // The handler throws, so the request itself fails; getClientIP still returns null rather
        // than propagating.
        assertNull(ZonaApiImpl("http://backend", mockClient { error("offline") }, "2").getClientIP())
    }

    @Test
    fun sendLogThrowsBeforeAnyRequestWhenTheFileIsUnreadable() = runBlocking {
        // Reading the missing file throws IOException before anything is sent, which the empty
        // request list below confirms.
        assertFailsWith<IOException> { api { "" }.sendLog(File("missing/logcat.txt")) }
        assertTrue(requests.isEmpty())
    }
}
