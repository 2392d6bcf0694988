/*
 * Carries an RTSP reply's status code, authentication header and body.
 */
package eu.dorretix.surveillancelauncher

internal data class RtspResponse(
    val statusCode: Int = 0,
    val authenticateHeader: String = "",
    val body: String = ""
)
