/*
 * Switches the launcher to the fullscreen camera destination and suspends until that view
 * completes a readiness signal or 12 seconds pass. Both functions follow the same order: publish a
 * pending camera id and deferred, run prepareDestination for FULLSCREEN, set the shown camera and
 * the from-group flag, change the destination, then clear the pending pair if it still belongs to
 * this call.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun openFullscreenCamera(
    cameraId: String,
    pendingFullscreenCameraId: MutableState<String?>,
    pendingFullscreenReady: MutableState<CompletableDeferred<Unit>?>,
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    fullscreenCameraId: MutableState<String?>,
    fullscreenFromGroup: MutableState<Boolean>,
    destination: MutableState<SurveillanceDestination>
) {
    // The pending id and deferred are set before the destination changes, so they are already in
    // place by the time FULLSCREEN becomes current.
    val openReady = CompletableDeferred<Unit>()
    pendingFullscreenCameraId.value = cameraId
    pendingFullscreenReady.value = openReady
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.FULLSCREEN, cameraId)
    fullscreenCameraId.value = cameraId
    // Marks this fullscreen as opened directly rather than from a group; the group variant below
    // sets true and is otherwise the same.
    fullscreenFromGroup.value = false
    destination.value = SurveillanceDestination.FULLSCREEN

    // Wait until the fullscreen view reports it is ready, giving up after 12 seconds
    withTimeoutOrNull(12_000L) {
        openReady.await()
    }
    // If a later call for camera B replaced the pending id while this call for camera A waited, A
    // leaves B's pending id and deferred untouched.
    if (pendingFullscreenCameraId.value == cameraId) {
        pendingFullscreenCameraId.value = null
        pendingFullscreenReady.value = null
    }
}

internal suspend fun openFullscreenCameraFromGroup(
    cameraId: String,
    pendingFullscreenCameraId: MutableState<String?>,
    pendingFullscreenReady: MutableState<CompletableDeferred<Unit>?>,
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    fullscreenCameraId: MutableState<String?>,
    fullscreenFromGroup: MutableState<Boolean>,
    destination: MutableState<SurveillanceDestination>
) {
    val ready = CompletableDeferred<Unit>()
    pendingFullscreenCameraId.value = cameraId
    pendingFullscreenReady.value = ready
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.FULLSCREEN, cameraId = cameraId)
    fullscreenCameraId.value = cameraId
    fullscreenFromGroup.value = true
    destination.value = SurveillanceDestination.FULLSCREEN
    // Wait for the fullscreen view to signal readiness, but give up after the timeout.
    withTimeoutOrNull(timeMillis = 12_000) {
        ready.await()
    }
    // Only clear the pending state if no other camera request replaced it meanwhile.
    if (pendingFullscreenCameraId.value == cameraId) {
        pendingFullscreenCameraId.value = null
        pendingFullscreenReady.value = null
    }
}
