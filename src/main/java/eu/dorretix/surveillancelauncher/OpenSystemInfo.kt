/*
 * Opens system info by awaiting prepareDestination for SYSTEM_INFO, passing along the launcher,
 * app list, camera validator and startup state.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openSystemInfo(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>,
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.SYSTEM_INFO,
    )
    // The destination state changes only after the suspending preparation call has completed.
    destination.value = SurveillanceDestination.SYSTEM_INFO
}
