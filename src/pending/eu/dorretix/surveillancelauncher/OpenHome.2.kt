package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun openHome(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection?>,
    destination: MutableState<SurveillanceDestination>,
) {
    // Suspends until preparation for HOME finishes, and the switch below waits on it.
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.HOME,
    )
    // Skipped if prepareDestination throws, leaving the previous destination in place.
    destination.value = SurveillanceDestination.HOME
}
