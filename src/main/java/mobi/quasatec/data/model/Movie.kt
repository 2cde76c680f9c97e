package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * A movie or serial as the listings, searches and relations return it.
 */
@Serializable
data class Movie(
    val id: Long,
    val kinopoiskId: Long,
    val title: String,
    val year: Int,
)
