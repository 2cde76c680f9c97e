/*
 * Declares the JSON shapes the backend returns; several wrap only a list, and each list lies under
 * the key named by its property.
 */
package mobi.quasatec.data.model.response

import kotlinx.serialization.Serializable
import mobi.quasatec.data.model.Movie

/**
 * The caller's IP address as the backend sees it.
 */
@Serializable
data class ClientInfo(
    val ip: String,
)

@Serializable
data class MoviesResponse(
    val movies: List<Movie>,
)

/**
 * Same shape as MoviesResponse but a distinct type, so a value never equals a MoviesResponse
 * holding the same movies.
 */
@Serializable
data class RecommendationsResponse(
    val movies: List<Movie>,
)

@Serializable
data class RelationsResponse(
    val movies: List<Movie>,
)

/**
 * The ad (VAST) URLs still to be used.
 */
@Serializable
data class VastResponse(
    val urls: List<String>,
)

@Serializable
data class VideoSourcesResponse(
    val urls: List<String>,
)
