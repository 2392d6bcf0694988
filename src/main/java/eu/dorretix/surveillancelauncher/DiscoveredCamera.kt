/*
 * Describes one discovered camera and derives the port to display, preferring the ONVIF endpoint's
 * port when ONVIF is supported.
 */
package eu.dorretix.surveillancelauncher

import java.net.URI

data class DiscoveredCamera(
    val ipAddress: String,
    val port: Int = DEFAULT_CAMERA_PORT,
    val supportsOnvif: Boolean = false,
    val supportsRtsp: Boolean = false,
    val requiresAuthentication: Boolean = false,
    val onvifServiceUrl: String? = null
) {
    val onvifPort: Int?
        get() = onvifServiceUrl
            ?.let { endpoint -> runCatching { URI(endpoint) }.getOrNull() }
            ?.let { uri ->
                when {
                    uri.port > 0 -> uri.port
                    uri.scheme.equals("https", ignoreCase = true) -> 443
                    uri.scheme.equals("http", ignoreCase = true) -> 80
                    else -> null
                }
            }

    /**
     * Falls back to port whenever onvifPort is null.
     */
    val preferredDisplayPort: Int
        get() = if (supportsOnvif) onvifPort ?: port else port
}
