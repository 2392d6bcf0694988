/*
 * Opens a camera group screen. prepareDestination runs for GROUP first. The group list is then
 * reread from CameraGroupRepository and the given id becomes active. Focus and fullscreen
 * selections are cleared, and the destination is set to GROUP last.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openGroup(
    context: Context,
    groupId: String,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    cameraGroups: MutableState<List<CameraGroup>>,
    activeGroupId: MutableState<String?>,
    focusedCameraId: MutableState<String?>,
    fullscreenCameraId: MutableState<String?>,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.GROUP
    )
    // The repository is read with the application context rather than the passed context.
    cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
    // groupId is stored as given, with no check against the reloaded list.
    activeGroupId.value = groupId
    // Both are cleared so that a camera chosen before does not carry over into the newly opened
    // group.
    focusedCameraId.value = null
    fullscreenCameraId.value = null
    destination.value = SurveillanceDestination.GROUP
}
