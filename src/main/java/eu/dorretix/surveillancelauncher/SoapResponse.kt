package eu.dorretix.surveillancelauncher

/**
 * Every field defaults, so a bare instance reports not successful.
 */
internal data class SoapResponse(
    val successful: Boolean = false,
    val authenticationRequired: Boolean = false,
    val body: String = "",
    val statusCode: Int = 0,
    val faultSummary: String = ""
)
