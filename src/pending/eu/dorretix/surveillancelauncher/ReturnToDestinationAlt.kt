package eu.dorretix.surveillancelauncher

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Does the same steps in the same order as returnToDestination: prepare, move fullscreen camera to
 * focus, clear fullscreen, then switch destination.
 */
internal suspend fun returnToDestinationAlt(
    returnDestination: SurveillanceDestination,
    context: Context,
    isDefaultLauncherState: MutableState<Boolean>,
    installedAppsState: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelectionState: MutableState<StartupSelection>,
    fullscreenCameraIdState: MutableState<String?>,
    focusedCameraIdState: MutableState<String?>,
    fullscreenFromGroupState: MutableState<Boolean>,
    destinationState: MutableState<SurveillanceDestination>
) {
    prepareDestination(
        context,
        isDefaultLauncherState,
        installedAppsState,
        cameraValidator,
        startupSelectionState,
        returnDestination
    )

    // A null fullscreen id carries over as a null focus.
    focusedCameraIdState.value = fullscreenCameraIdState.value
    fullscreenCameraIdState.value = null
    fullscreenFromGroupState.value = false
    destinationState.value = returnDestination
}
