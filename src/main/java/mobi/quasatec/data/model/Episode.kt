package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * An episode of a serial. key is the episodeKey that getVideoSource takes.
 */
@Serializable
data class Episode(
    val season: Int,
    val episode: Int,
    val title: String,
    val key: String,
)
