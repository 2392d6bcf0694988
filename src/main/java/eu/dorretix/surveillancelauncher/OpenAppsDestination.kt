/*
 * Switches the screen to the apps destination: it first awaits prepareDestination with APPS as the
 * target, and writes APPS into the shared destination state only after that call returns.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openAppsDestination(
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
        destination = SurveillanceDestination.APPS
    )
    // Written last, so observers of destination see APPS only once preparation has finished; if
    // prepareDestination throws, destination keeps its old value.
    destination.value = SurveillanceDestination.APPS
}
