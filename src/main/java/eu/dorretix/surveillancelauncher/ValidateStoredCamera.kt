/*
 * Checks one stored camera and saves any change it produces. A Reolink UID camera with no stored
 * stream URLs is not probed; its result is built from the stored flags instead. Every other camera
 * goes through the validator, and a failure becomes an unreachable result. result.update applies
 * the result to the camera, and the camera is written to storage only when that changes it.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import kotlinx.coroutines.CancellationException

internal suspend fun validateStoredCamera(
    camera: ConnectedCamera,
    context: Context,
    validator: CameraStreamValidator
): ConnectedCamera {
    val result = if (
        camera.connectionType == CameraConnectionType.REOLINK_UID &&
        camera.mainStreamUrl.isBlank() &&
        camera.subStreamUrl.isBlank()
    ) {
        // The stored flags decide the problem: if both flags are false the camera counts as
        // unreachable, and if either is true there is no problem.
        CameraValidationResult(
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
    } else {
        // Any validator exception counts as unreachable, keeping the stored URLs and flags.
        // A cancellation of the caller is passed on instead.
        runCatching {
            validator.validate(camera)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            CameraValidationResult(
                mainStreamUrl = camera.mainStreamUrl,
                subStreamUrl = camera.subStreamUrl,
                mainStreamAvailable = camera.mainStreamAvailable,
                subStreamAvailable = camera.subStreamAvailable,
                problem = CameraProblem.CAMERA_UNREACHABLE
            )
        }
    }
    val updated = result.update(camera)
    // Data class equality compares every field, so an unchanged camera is not written.
    // updateConnectedCamera writes nothing if the id has been removed in the meantime.
    if (updated != camera) {
        SurveillancePreferences.updateConnectedCamera(context.applicationContext, updated)
    }
    return updated
}
