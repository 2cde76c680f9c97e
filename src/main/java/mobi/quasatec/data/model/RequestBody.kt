package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * The filter that getFilterMovies and getFilterSerials post. A null field does not filter.
 */
@Serializable
data class RequestBody(
    val title: String?,
    val year: Int?,
    val offset: Int,
    val limit: Int,
)
