package eu.dorretix.surveillancelauncher

/**
 * rtspPort defaults to 554, the standard RTSP port; stream URLs default empty and unavailable.
 */
data class IpCameraStreamCandidate(
    val channelKey: String,
    val suppliedName: String,
    val mainStreamUrl: String = "",
    val subStreamUrl: String = "",
    val mainStreamAvailable: Boolean = false,
    val subStreamAvailable: Boolean = false,
    val onvifServiceUrl: String = "",
    /** The stream probes were refused for want of valid credentials. */
    val authenticationRequired: Boolean = false,
    val rtspPort: Int = 554
)
