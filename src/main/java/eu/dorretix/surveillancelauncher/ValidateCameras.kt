package eu.dorretix.surveillancelauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Validates all [cameras] concurrently and returns the results as a map of [CameraValidationResult]s.
 */
internal suspend fun CoroutineScope.validateCameras(
    cameras: List<ConnectedCamera>,
    validator: CameraStreamValidator
): Map<String, CameraValidationResult> {
    // Every camera's validation starts before any is awaited, so they run concurrently; an empty
    // list yields an empty map.
    val deferreds = cameras.map { camera ->
        async { checkCameraValidation(camera, validator) }
    }
    // awaitAll rethrows the first failure, and toMap keeps the last result for a repeated camera
    // key.
    return deferreds.awaitAll().toMap()
}
