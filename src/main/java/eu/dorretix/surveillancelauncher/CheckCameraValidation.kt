/*
 * Returns a camera's id paired with its validation result. REOLINK_UID cameras reuse the stream
 * flags they already carry and are never probed. Every other camera goes through the validator,
 * and any exception it throws becomes a CAMERA_UNREACHABLE result that keeps the camera's own
 * URLs.
 */
package eu.dorretix.surveillancelauncher

import kotlin.Pair

internal suspend fun checkCameraValidation(
    camera: ConnectedCamera,
    validator: CameraStreamValidator,
): Pair<String, CameraValidationResult> {
    val validation = if (camera.connectionType == CameraConnectionType.REOLINK_UID) {
        storedValidation(camera)
    } else {
        // The fallback sets only the URLs and the problem, so both availability flags take
        // CameraValidationResult's defaults.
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

/**
 * The result a REOLINK_UID camera already carries: its stored URLs and stream flags, and
 * CAMERA_UNREACHABLE when neither stream is marked available.
 */
private fun storedValidation(camera: ConnectedCamera): CameraValidationResult {
    return CameraValidationResult(
        mainStreamUrl = camera.mainStreamUrl,
        subStreamUrl = camera.subStreamUrl,
        mainStreamAvailable = camera.mainStreamAvailable,
        subStreamAvailable = camera.subStreamAvailable,
        problem = if (!camera.mainStreamAvailable && !camera.subStreamAvailable) {
            CameraProblem.CAMERA_UNREACHABLE
        } else {
            CameraProblem.NONE
        }
    )
}
