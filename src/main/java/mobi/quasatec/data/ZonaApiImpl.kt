/*
 * Sends the app's read and report calls to one server over Ktor's HttpClient, with every path
 * except getJsCode built on baseUrl. Listing, search, episode, recommendation, suggestion and
 * video-source queries also carry movieSourceType as movie_source_types. getAppData reads the body
 * as UTF-8 text and decodes it with the default Json. The other typed calls hand conversion to
 * Ktor's body(), so the client passed in decides how replies are read. Only getClientIP catches
 * failures; every other method passes exceptions to its caller.
 */
package mobi.quasatec.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

import java.io.File

import kotlinx.serialization.json.Json

import mobi.quasatec.data.model.AppData
import mobi.quasatec.data.model.Channel
import mobi.quasatec.data.model.Episode
import mobi.quasatec.data.model.RequestBody
import mobi.quasatec.data.model.request.AnalyticRequest
import mobi.quasatec.data.model.request.FeedbackRequest
import mobi.quasatec.data.model.request.RelationsRequest
import mobi.quasatec.data.model.request.UrlStatusRequest
import mobi.quasatec.data.model.response.ClientInfo
import mobi.quasatec.data.model.response.MoviesResponse
import mobi.quasatec.data.model.response.RecommendationsResponse
import mobi.quasatec.data.model.response.RelationsResponse
import mobi.quasatec.data.model.response.VastResponse
import mobi.quasatec.data.model.response.VideoSourcesResponse

import org.slf4j.LoggerFactory

/**
 * baseUrl is joined to each path with a slash between them, so it should not end with a slash of
 * its own.
 */
class ZonaApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val movieSourceType: String,
) : ZonaApi {

    companion object {
        /**
         * The logger is only used by getClientIP.
         */
        private val LOGGER = LoggerFactory.getLogger(ZonaApiImpl::class.simpleName)
    }

    override suspend fun getAppData(
        flavorName: String,
        hasLeanbackFeature: Boolean,
        hasCamera: Boolean,
        hasTouchScreen: Boolean,
        isInTouchMode: Boolean,
        hasGps: Boolean,
    ): Pair<AppData, String> {
        // Each device flag goes as the text of toString, so hasCamera = true becomes
        // hasCamera=true in the query string.
        val response = httpClient.get("$baseUrl/getMetadata") {
            parameter("app_type", flavorName)
            parameter("hasLeanbackFeature", hasLeanbackFeature.toString())
            parameter("hasCamera", hasCamera.toString())
            parameter("hasTouchscreen", hasTouchScreen.toString())
            parameter("isInTouchMode", isInTouchMode.toString())
            parameter("hasGps", hasGps.toString())
        }
        // The second half of the result is the response's date header, or an empty string when the
        // server sends none.
        val lastModified = response.headers["date"] ?: ""
        // The default Json throws on keys that AppData does not declare and on malformed text, and
        // the exception reaches the caller.
        return Json.decodeFromString(AppData.serializer(), response.bodyAsText(Charsets.UTF_8)) to lastModified
    }

    /**
     * An empty body or any Exception from the request or the decoding gives null, and exceptions
     * are also logged.
     */
    override suspend fun getClientIP(): ClientInfo? = try {
        val content = httpClient.get("$baseUrl/getClientIP").bodyAsText()
        if (content.isNotEmpty()) {
            Json.decodeFromString(ClientInfo.serializer(), content)
        } else {
            null
        }
    } catch (e: Exception) {
        LOGGER.error("getClientIP is failed", e)
        null
    }

    override suspend fun getEpisodes(id: Long): List<Episode> =
        httpClient.get("$baseUrl/getEpisodes") {
            parameter("id", id)
            parameter("movie_source_types", movieSourceType)
        }.body()

    override suspend fun getFilmography(personId: String): MoviesResponse =
        httpClient.get("$baseUrl/person/$personId") {
            // personId goes into both the path and the id query parameter.
            parameter("id", personId)
        }.body()

    override suspend fun getFilterMovies(requestBody: RequestBody): MoviesResponse =
        httpClient.post("$baseUrl/getMovies") {
            // The RequestBody object is sent as is, with no movie_source_types added, unlike the
            // GET form of getMovies.
            setBody(requestBody)
        }.body()

    override suspend fun getFilterSerials(requestBody: RequestBody): MoviesResponse =
        httpClient.post("$baseUrl/getSerials") {
            setBody(requestBody)
        }.body()

    /**
     * The url is used as given, not joined to baseUrl, and the body comes back as raw text.
     */
    override suspend fun getJsCode(url: String): String = httpClient.get(url).bodyAsText()

    override suspend fun getMovie(movieId: String): MoviesResponse =
        httpClient.get("$baseUrl/id/$movieId").body()

    override suspend fun getMovieByLink(link: String): MoviesResponse =
        httpClient.get("$baseUrl/link/$link").body()

    override suspend fun getMovies(offset: Int, limit: Int): MoviesResponse =
        httpClient.get("$baseUrl/getMovies") {
            parameter("offset", offset)
            parameter("limit", limit)
            parameter("movie_source_types", movieSourceType)
        }.body()

    override suspend fun getRecommendations(): RecommendationsResponse =
        httpClient.get("$baseUrl/getRecommendations") {
            parameter("movie_source_types", movieSourceType)
        }.body()

    override suspend fun getRelations(body: RelationsRequest): RelationsResponse =
        httpClient.post("$baseUrl/getRelations") {
            setBody(body)
        }.body()

    override suspend fun getSerials(offset: Int, limit: Int): MoviesResponse =
        httpClient.get("$baseUrl/getSerials") {
            parameter("offset", offset)
            parameter("limit", limit)
            parameter("movie_source_types", movieSourceType)
        }.body()

    override suspend fun getSuggestions(query: String): MoviesResponse {
        return httpClient.get("$baseUrl/getSuggestions") {
            parameter("query", query)
            parameter("movie_source_types", movieSourceType)
        }.body()
    }

    override suspend fun getTv(): List<Channel> =
        httpClient.get("$baseUrl/getTv").body()

    override suspend fun getVideoSource(
        kinopoiskId: Long,
        episodeKey: String?,
    ): VideoSourcesResponse = httpClient.get("$baseUrl/getVideoSources") {
        parameter("kinopoisk_id", kinopoiskId)
        parameter("movie_source_types", movieSourceType)
        // A null or empty episodeKey leaves episode_key out of the query, so the request asks for
        // the title as a whole.
        if (!episodeKey.isNullOrEmpty()) {
            parameter("episode_key", episodeKey)
        }
    }.body()

    override suspend fun reportError(
        eventType: String,
        requestBody: AnalyticRequest,
    ) {
        // The response is neither read nor checked, so only a thrown exception tells the caller
        // the report failed.
        httpClient.post("$baseUrl/reportError") {
            parameter("event", eventType)
            setBody(requestBody)
        }
    }

    override suspend fun search(
        query: String,
        offset: Int,
        limit: Int,
    ): MoviesResponse = httpClient.get("$baseUrl/search") {
        parameter("query", query)
        parameter("offset", offset)
        parameter("limit", limit)
        parameter("movie_source_types", movieSourceType)
    }.body()

    override suspend fun sendLog(file: File) {
        // readBytes loads the whole file into memory and throws before any request is made if the
        // file cannot be read.
        httpClient.post("$baseUrl/logcat") { setBody(file.readBytes()) }
    }

    override suspend fun sendUrlStatus(body: UrlStatusRequest): VastResponse =
        httpClient.post("$baseUrl/urlStatus") { setBody(body) }.body()

    override suspend fun userFeedback(requestBody: FeedbackRequest) {
        // Like reportError, this ignores the response, so a non-error reply is not inspected.
        httpClient.post("$baseUrl/userFeedback") {
            setBody(requestBody)
        }
    }
}
