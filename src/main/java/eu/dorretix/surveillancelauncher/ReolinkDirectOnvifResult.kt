package eu.dorretix.surveillancelauncher

data class ReolinkDirectOnvifResult(
    val ipAddress: String,
    val onvifPort: Int,
    val onvifServiceUrl: String,
    val validation: CameraValidationResult,
    val passwordUsed: String
) {
    /**
     * Returns a new camera; fields not set here keep their values from camera, and its ONVIF flag
     * always becomes true.
     */
    fun applyTo(camera: ConnectedCamera): ConnectedCamera {
        return camera.copy(
            ipAddress = ipAddress,
            supportsOnvif = true,
            onvifServiceUrl = onvifServiceUrl,
            mainStreamUrl = validation.mainStreamUrl,
            subStreamUrl = validation.subStreamUrl,
            password = passwordUsed,
            mainStreamAvailable = validation.mainStreamAvailable,
            subStreamAvailable = validation.subStreamAvailable
        )
    }
}
