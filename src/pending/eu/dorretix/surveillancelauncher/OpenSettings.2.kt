package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Waits for prepareDestination before switching to the settings screen.
 */
private suspend fun openSettings(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection?>,
    destination: MutableState<SurveillanceDestination>,
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.SETTINGS,
    )
    // Not reached if preparation throws, so the current screen is kept.
    destination.value = SurveillanceDestination.SETTINGS
}
