package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun openFileManager(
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
        targetDestination = SurveillanceDestination.FILE_MANAGER
    )
    // Switched only after prepareDestination has returned, so FILE_MANAGER never shows before
    // preparation ends. If preparation throws, destination is left unchanged.
    destination.value = SurveillanceDestination.FILE_MANAGER
}
