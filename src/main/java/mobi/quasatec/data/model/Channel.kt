package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * A TV channel and the url of its stream.
 */
@Serializable
data class Channel(
    val id: Long,
    val name: String,
    val url: String,
)
