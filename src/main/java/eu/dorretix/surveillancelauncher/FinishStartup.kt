/*
 * Picks the screen the launcher opens on after startup and publishes it through Compose state.
 * `prepareDestination` is called first, then the group, focus and destination states are written,
 * with the destination set last.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun finishStartup(
    selection: StartupSelection,
    resolveRememberedGroupId: () -> String?,
    context: Context,
    isDefaultLauncherState: MutableState<Boolean>,
    installedAppsState: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelectionState: MutableState<StartupSelection>,
    cameraGroupsState: MutableState<List<CameraGroup>>,
    focusedCameraIdState: MutableState<String?>,
    activeGroupIdState: MutableState<String?>,
    destinationState: MutableState<SurveillanceDestination>
) {
    // The remembered group is looked up only when cameras exist, so an empty selection leaves
    // `activeGroupIdState` null.
    val rememberedGroupId = if (selection.cameras.isEmpty()) null else resolveRememberedGroupId()
    // The order of the checks matters: no cameras leads to SETTINGS even if a group was
    // remembered, a remembered group leads to GROUP, and anything else leads to HOME.
    val destination = when {
        selection.cameras.isEmpty() -> SurveillanceDestination.SETTINGS
        rememberedGroupId != null -> SurveillanceDestination.GROUP
        else -> SurveillanceDestination.HOME
    }

    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncherState,
        installedApps = installedAppsState,
        cameraValidator = cameraValidator,
        startupSelection = startupSelectionState,
        destination = destination
    )
    // For GROUP only, the groups are reloaded from the repository and focus is cleared, so no
    // camera starts focused.
    if (destination == SurveillanceDestination.GROUP) {
        cameraGroupsState.value =
                CameraGroupRepository.readGroups(
                        context.applicationContext
                )
        focusedCameraIdState.value = null
    }
    activeGroupIdState.value = rememberedGroupId
    destinationState.value = destination
}
