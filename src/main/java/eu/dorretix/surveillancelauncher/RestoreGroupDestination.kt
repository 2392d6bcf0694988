/*
 * Reopens the last remembered camera group, or falls back to home when none is remembered. The
 * resolver runs once. A null result takes the HOME branch, which focuses cameraToRestore. A
 * non-null id prepares the GROUP destination, reloads the groups from CameraGroupRepository and
 * activates that id. Both branches clear fullscreen.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun restoreGroupDestination(
    resolveRememberedGroupId: () -> String?,
    context: Context,
    cameraToRestore: String?,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    cameraGroups: MutableState<List<CameraGroup>>,
    focusedCameraId: MutableState<String?>,
    activeGroupId: MutableState<String?>,
    destination: MutableState<SurveillanceDestination>,
    fullscreenCameraId: MutableState<String?>,
    fullscreenFromGroup: MutableState<Boolean>
) {
    // The value is read once, so the branch choice and the id activated later come from the same
    // result.
    val rememberedGroupId = resolveRememberedGroupId()
    if (rememberedGroupId == null) {
        prepareDestination(
            context = context,
            isDefaultLauncher = isDefaultLauncher,
            installedApps = installedApps,
            cameraValidator = cameraValidator,
            startupSelection = startupSelection,
            destination = SurveillanceDestination.HOME
        )
        // Only the home branch uses cameraToRestore; a null value leaves nothing focused.
        focusedCameraId.value = cameraToRestore
        activeGroupId.value = null
        destination.value = SurveillanceDestination.HOME
        fullscreenCameraId.value = null
        fullscreenFromGroup.value = false
        return
    }

    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.GROUP
    )
    // Groups are reloaded after preparation, using the application context; the remembered id is
    // not checked against this list here.
    cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
    focusedCameraId.value = null
    activeGroupId.value = rememberedGroupId
    destination.value = SurveillanceDestination.GROUP
    fullscreenCameraId.value = null
    fullscreenFromGroup.value = false
}
