/*
 * Opens settings with the system info part flagged for focus. prepareDestination runs for SETTINGS
 * first, and then the focus flag and the destination are set.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openSettingsFocusingSystemInfo(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    settingsFocusSystemInfo: MutableState<Boolean>,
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
    // The flag is set before the destination switch, so settings already sees it when it is
    // selected.
    settingsFocusSystemInfo.value = true
    destination.value = SurveillanceDestination.SETTINGS
}
