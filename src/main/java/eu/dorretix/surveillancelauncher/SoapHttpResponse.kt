package eu.dorretix.surveillancelauncher

/**
 * Every field has a default, so a no-argument instance can be built.
 */
internal data class SoapHttpResponse(
    val statusCode: Int = 0,
    val authenticateHeader: String = "",
    val body: String = ""
)
