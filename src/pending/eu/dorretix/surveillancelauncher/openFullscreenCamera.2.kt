package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until the fullscreen view completes the deferred or 12 seconds pass; callers cannot
 * tell a timeout from readiness.
 */
internal suspend fun openFullscreenCamera(
    cameraId: String,
    pendingFullscreenCameraId: MutableState<String?>,
    pendingFullscreenReady: MutableState<CompletableDeferred<Unit>?>,
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection?>,
    fullscreenCameraId: MutableState<String?>,
    fullscreenFromGroup: MutableState<Boolean>,
    destination: MutableState<SurveillanceDestination>
) {
    // Each call gets a fresh deferred, so completing it signals readiness for this camera request
    // only.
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
