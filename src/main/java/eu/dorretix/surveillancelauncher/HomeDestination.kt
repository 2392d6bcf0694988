/*
 * Moves the screen state to HOME after preparing it: prepareDestination runs first and may
 * suspend, and only after it returns are focus, fullscreen, reload token and destination written,
 * so the destination switch comes last.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun homeDestination(context: Context,
                                   isDefaultLauncherState: MutableState<Boolean>,
                                   installedAppsState: MutableState<List<InstalledApp>>,
                                   cameraValidator: CameraStreamValidator,
                                   startupSelectionState: MutableState<StartupSelection>,
                                   focusedCameraIdState: MutableState<String?>,
                                   fullscreenCameraIdState: MutableState<String?>,
                                   homeReloadTokenState: MutableIntState,
                                   destinationState: MutableState<SurveillanceDestination>) {
    prepareDestination(context, isDefaultLauncherState, installedAppsState, cameraValidator,
        startupSelectionState, SurveillanceDestination.HOME)
    // Focuses the camera with the lowest position, for example positions 2, 0, 1 pick the one at
    // 0; ties keep list order since sortedBy is stable, and an empty camera list gives null.
    focusedCameraIdState.value = startupSelectionState.value.cameras.sortedBy { it.position }.firstOrNull()?.id
    fullscreenCameraIdState.value = null
    // Changing the token makes the home screen reload
    homeReloadTokenState.intValue += 1
    destinationState.value = SurveillanceDestination.HOME
}
