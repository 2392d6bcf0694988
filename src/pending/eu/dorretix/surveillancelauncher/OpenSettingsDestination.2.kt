package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Waits for prepareDestination, then switches to the settings screen.
 */
private suspend fun openSettingsDestination(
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
    // Not reached if preparation throws, so the previous destination remains.
    destination.value = SurveillanceDestination.SETTINGS
}
