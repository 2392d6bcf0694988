/*
 * Brings the UI back to the home destination. It awaits prepareDestination for HOME, clears the
 * group and fullscreen states, focuses the startup selection's first camera, bumps a reload
 * counter and sets destination to HOME last.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun resetToStartupHome(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    fullscreenFromGroup: MutableState<Boolean>,
    fullscreenCameraId: MutableState<String?>,
    activeGroupId: MutableState<String?>,
    focusedCameraId: MutableState<String?>,
    homeReloadToken: MutableIntState,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.HOME
    )
    fullscreenFromGroup.value = false
    fullscreenCameraId.value = null
    // For example, with cameras at positions 2 and 0, the next statement focuses the position-0
    // camera; with no cameras, the focus becomes null.
    activeGroupId.value = null
    // Focus the camera with the lowest position, if any
    focusedCameraId.value = startupSelection.value.cameras
        .sortedBy { it.position }
        .firstOrNull()
        ?.id
    // The counter changes on every call, even when destination is already HOME, so a repeated
    // reset can still be detected.
    homeReloadToken.intValue += 1
    destination.value = SurveillanceDestination.HOME
}
