package eu.dorretix.surveillancelauncher

import kotlin.Pair

private suspend fun checkCameraValidation(
    camera: ConnectedCamera,
    validator: CameraStreamValidator,
): Pair<String, CameraValidationResult> {
    // REOLINK_UID cameras are not probed and reuse their stored result.
    val validation = if (camera.connectionType == CameraConnectionType.REOLINK_UID) {
        storedValidation(camera)
    } else {
        // Any failure becomes CAMERA_UNREACHABLE, keeping the camera's own stream URLs.
        runCatching { validator.validate(camera) }.getOrElse {
            CameraValidationResult(
                camera.mainStreamUrl,
                camera.subStreamUrl,
                problem = CameraProblem.CAMERA_UNREACHABLE,
            )
        }
    }
    return camera.id to validation
}
