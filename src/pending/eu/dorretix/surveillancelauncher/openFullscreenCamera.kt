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
    startupSelection: MutableState<StartupSelection?>,
    fullscreenCameraId: MutableState<String>,
    fullscreenFromGroup: MutableState<Boolean>,
    destination: MutableState<SurveillanceDestination>
) {
    val openReady = CompletableDeferred<Unit>()
    // The pending camera and its ready signal are published before preparing and switching, so
    // whatever completes openReady can already find them.
    pendingFullscreenCameraId.value = cameraId
    pendingFullscreenReady.value = openReady
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.FULLSCREEN, cameraId)
    fullscreenCameraId.value = cameraId
    fullscreenFromGroup.value = false
    destination.value = SurveillanceDestination.FULLSCREEN

    // Wait until the fullscreen view reports it is ready, giving up after 12 seconds
    withTimeoutOrNull(12_000L) {
        openReady.await()
    }
    // A later call for another camera may have replaced these values, so they are cleared only
    // while they still refer to this camera.
    if (pendingFullscreenCameraId.value == cameraId) {
        pendingFullscreenCameraId.value = null
        pendingFullscreenReady.value = null
    }
}
