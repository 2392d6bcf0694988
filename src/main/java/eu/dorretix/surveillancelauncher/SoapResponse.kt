package eu.dorretix.surveillancelauncher

/**
 * Private to this file; every field defaults, so a bare instance reports not successful.
 */
private data class SoapResponse(
    val successful: Boolean = false,
    val authenticationRequired: Boolean = false,
    val body: String = "",
    val statusCode: Int = 0,
    val faultSummary: String = ""
)
