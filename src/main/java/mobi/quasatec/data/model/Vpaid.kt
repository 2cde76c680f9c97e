/*
 * Declares a serializable record of three strings, a two-level string map and a long timeout.
 */
package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * With no default values, all five properties must be present when decoding.
 */
@Serializable
data class Vpaid(
    val url: String,
    val readyEvent: String,
    val prefix: String,
    val intercept: Map<String, Map<String, String>>,
    val timeout: Long
)
