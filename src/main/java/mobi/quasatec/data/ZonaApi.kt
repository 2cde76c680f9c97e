/*
 * Declares the suspend operations a caller uses to read catalog data (channels, movies, serials,
 * episodes, recommendations, search results), app configuration, video sources and client info,
 * and to send reports, feedback, URL status and a log file.
 */
package mobi.quasatec.data

import java.io.File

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

/**
 * Every member is a suspend function, so each call must run inside a coroutine or another suspend
 * function.
 */
interface ZonaApi {
    suspend fun getTv(): List<Channel>
    /**
     * Offset and limit are passed through unchanged; this interface does no range checks on them.
     */
    suspend fun getMovies(offset: Int, limit: Int): MoviesResponse
    suspend fun getMovie(movieId: String): MoviesResponse
    suspend fun getSerials(offset: Int, limit: Int): MoviesResponse
    suspend fun getRecommendations(): RecommendationsResponse
    suspend fun search(query: String, offset: Int, limit: Int): MoviesResponse
    suspend fun getSuggestions(query: String): MoviesResponse
    suspend fun getMovieByLink(link: String): MoviesResponse
    suspend fun getEpisodes(id: Long): List<Episode>
    /**
     * Returns Unit, so the caller gets no response data back.
     */
    suspend fun reportError(eventType: String, requestBody: AnalyticRequest)
    suspend fun getFilmography(personId: String): MoviesResponse
    /**
     * The device-feature flags go in as plain booleans; the second element of the returned pair is
     * nullable and must be null-checked.
     */
    suspend fun getAppData(
        flavorName: String,
        hasLeanbackFeature: Boolean,
        hasCamera: Boolean,
        hasTouchScreen: Boolean,
        isInTouchMode: Boolean,
        hasGps: Boolean,
    ): Pair<AppData, String?>
    suspend fun getFilterMovies(requestBody: RequestBody): MoviesResponse
    suspend fun getFilterSerials(requestBody: RequestBody): MoviesResponse
    suspend fun getJsCode(url: String): String
    /**
     * A null return is allowed, so callers need a fallback.
     */
    suspend fun getClientIP(): ClientInfo?
    suspend fun sendUrlStatus(body: UrlStatusRequest): VastResponse
    suspend fun userFeedback(requestBody: FeedbackRequest)
    suspend fun getVideoSource(kinopoiskId: Long, episodeKey: String?): VideoSourcesResponse
    /**
     * A null response is allowed here too.
     */
    suspend fun getRelations(body: RelationsRequest): RelationsResponse?
    suspend fun sendLog(file: File)
}
