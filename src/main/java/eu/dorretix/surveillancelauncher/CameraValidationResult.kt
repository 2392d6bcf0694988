/*
 * Holds the outcome of checking a camera's main and sub streams and merges it into a
 * ConnectedCamera, keeping the camera's stored URLs where the result has none.
 */
package eu.dorretix.surveillancelauncher

data class CameraValidationResult(
    val mainStreamUrl: String = "",
    val subStreamUrl: String = "",
    val mainStreamAvailable: Boolean = false,
    val subStreamAvailable: Boolean = false,
    val problem: CameraProblem = CameraProblem.NONE
) {
    val hasAnyStream: Boolean
        get() = mainStreamAvailable || subStreamAvailable

    val isFullyAvailable: Boolean
        get() = mainStreamAvailable && subStreamAvailable

    fun update(camera: ConnectedCamera): ConnectedCamera {
        // A blank URL in the result falls back to the camera's existing URL, so an empty probe
        // result never erases a stored one.
        val mainUrl = mainStreamUrl.ifBlank { camera.mainStreamUrl }
        val subUrl = subStreamUrl.ifBlank { camera.subStreamUrl }

        return camera.copy(
            mainStreamUrl = mainUrl,
            subStreamUrl = subUrl,
            mainStreamAvailable = mainStreamAvailable,
            subStreamAvailable = subStreamAvailable
        )
    }
}
