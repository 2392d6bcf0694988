/*
 * Leaves a fullscreen camera view and goes back to a caller-chosen destination after
 * prepareDestination has run for it. The fullscreen camera becomes the focused one, the fullscreen
 * and from-group flags are reset, and the destination is written last.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun returnToDestination(returnDestination: SurveillanceDestination, context: Context,
                                        isDefaultLauncherState: MutableState<Boolean>,
                                        installedAppsState: MutableState<List<InstalledApp>>,
                                        cameraValidator: CameraStreamValidator,
                                        startupSelectionState: MutableState<StartupSelection>,
                                        fullscreenCameraIdState: MutableState<String?>,
                                        focusedCameraIdState: MutableState<String?>,
                                        fullscreenFromGroupState: MutableState<Boolean>,
                                        destinationState: MutableState<SurveillanceDestination>) {
    prepareDestination(context, isDefaultLauncherState, installedAppsState, cameraValidator,
        startupSelectionState, returnDestination)
    // Copied before the reset below so focus stays on the camera that was fullscreen; if none was
    // fullscreen, focus becomes null.
    focusedCameraIdState.value = fullscreenCameraIdState.value
    fullscreenCameraIdState.value = null
    fullscreenFromGroupState.value = false
    destinationState.value = returnDestination
}
