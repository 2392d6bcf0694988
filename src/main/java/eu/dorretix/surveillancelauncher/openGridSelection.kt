/*
 * Runs the suspending prepareDestination for GRID_SELECTION and only then switches the shared
 * destination, so an exception from preparation leaves the current destination unchanged.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openGridSelection(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.GRID_SELECTION)
    destination.value = SurveillanceDestination.GRID_SELECTION
}
