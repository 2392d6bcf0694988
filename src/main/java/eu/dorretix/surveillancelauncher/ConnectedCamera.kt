/*
 * Holds one camera's connection settings, credentials, stream URLs and availability flags, and
 * picks the stream URL to play from those flags.
 */
package eu.dorretix.surveillancelauncher

data class ConnectedCamera(
    val id: String,
    val name: String,
    val connectionType: CameraConnectionType = CameraConnectionType.STANDARD,

    val reolinkUid: String = "",

    val ipAddress: String = "",
    val port: Int = DEFAULT_CAMERA_PORT,
    val username: String = "",
    val password: String = "",

    val supportsOnvif: Boolean = false,
    val supportsRtsp: Boolean = true,
    val onvifServiceUrl: String = "",

    val mainStreamUrl: String = "",
    val subStreamUrl: String = "",

    val mainStreamAvailable: Boolean = false,
    val subStreamAvailable: Boolean = false,

    val preferMainStream: Boolean = false,
    val showNameInViews: Boolean = false,

    val position: Int = 0,
    val streamProfileId: String = "",

    val manufacturer: String = "",
    val model: String = ""
)
{
    fun effectiveStreamUrl(): String {
        // The sub stream is the default; the main stream is chosen only when it is preferred and
        // available, or when the sub stream is unavailable, and with neither available the result
        // is empty.
        return when {
            preferMainStream && mainStreamAvailable -> mainStreamUrl
            subStreamAvailable -> subStreamUrl
            mainStreamAvailable -> mainStreamUrl
            else -> ""
        }
    }

}
