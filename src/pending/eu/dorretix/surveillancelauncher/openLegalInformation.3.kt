package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openLegalInformation(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection?>,
    destination: MutableState<SurveillanceDestination>
) {
    // prepareDestination must return before the destination switches, so the legal screen appears
    // only after preparation finishes.
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.LEGAL_INFORMATION)
    destination.value = SurveillanceDestination.LEGAL_INFORMATION
}
