package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openSettingsDestination(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection?>,
    destination: MutableState<SurveillanceDestination>
) {
    // Preparation runs first, and the destination changes only after it returns, so settings never
    // appear unprepared.
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.SETTINGS)
    destination.value = SurveillanceDestination.SETTINGS
}
