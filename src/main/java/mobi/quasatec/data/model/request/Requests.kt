/*
 * Declares the JSON bodies the API posts; each property is sent as one key of the same name.
 */
package mobi.quasatec.data.model.request

import kotlinx.serialization.Serializable

/**
 * An error report, posted with its event type.
 */
@Serializable
data class AnalyticRequest(
    val message: String,
)

/**
 * Posted by userFeedback as an email and message pair.
 */
@Serializable
data class FeedbackRequest(
    val email: String,
    val message: String,
)

/**
 * The movie whose related titles are asked for.
 */
@Serializable
data class RelationsRequest(
    val id: Long,
)

/**
 * The HTTP status that an ad URL gave.
 */
@Serializable
data class UrlStatusRequest(
    val url: String,
    val status: Int,
)
