/*
 * Two overloads switch the shared destination to the file manager. The first runs
 * prepareDestination for FILE_MANAGER and then sets the destination. The second skips preparation,
 * sets the destination directly and clears the internal video request.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openFileManager(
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
        destination = SurveillanceDestination.FILE_MANAGER
    )
    // This runs only after the suspending preparation returns, so if prepareDestination throws,
    // the destination keeps its old value.
    destination.value = SurveillanceDestination.FILE_MANAGER
}

internal suspend fun openFileManager(
    destination: MutableState<SurveillanceDestination>,
    internalVideoRequest: MutableState<InternalVideoNavigationRequest?>
) {
    destination.value = SurveillanceDestination.FILE_MANAGER
    // Nulling the request after the switch means no earlier video request stays set once the file
    // manager is shown.
    internalVideoRequest.value = null
}
