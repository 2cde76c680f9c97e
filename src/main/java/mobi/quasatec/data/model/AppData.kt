package mobi.quasatec.data.model

import kotlinx.serialization.Serializable

/**
 * The body of getMetadata: the app's ad configuration.
 */
@Serializable
data class AppData(
    val vpaid: Vpaid,
)
