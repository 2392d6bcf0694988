package eu.dorretix.surveillancelauncher

/**
 * Private to this file; every field has a default, so a no-argument instance can be built.
 */
private data class SoapHttpResponse(
    val statusCode: Int = 0,
    val authenticateHeader: String = "",
    val body: String = ""
)
