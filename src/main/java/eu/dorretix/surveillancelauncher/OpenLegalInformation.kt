/*
 * Opens the legal information screen by running prepareDestination with LEGAL_INFORMATION, then
 * setting the shared destination state to the same value.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openLegalInformation(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.LEGAL_INFORMATION
    )
    // This is assigned only after the suspending preparation completes. If that call throws, the
    // destination stays unchanged.
    destination.value = SurveillanceDestination.LEGAL_INFORMATION
}
