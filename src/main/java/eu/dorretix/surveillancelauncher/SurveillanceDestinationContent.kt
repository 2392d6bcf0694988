/*
 * Picks the screen for the current SurveillanceDestination and turns each screen's callbacks into
 * writes on the shared MutableState holders, calls to preferences or the group repository, or
 * navigation helpers passed to startTransition. Screens read holder values during composition, and
 * callbacks write holders or storage; a write to a holder read here, such as destination, makes
 * recomposition pick the matching branch. Most callbacks that change storage save first and then
 * read storage back into memory, so the screens show what was saved. Some branches need a holder
 * set before navigation: GROUP needs activeGroupId to match a group, and INTERNAL_TEXT_EDITOR
 * needs internalTextFilePath. When that holder doesn't match, these branches draw nothing.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import kotlinx.coroutines.CompletableDeferred

/**
 * Shows the screen for the current destination and wires its callbacks to the shared app state.
 * State is read when a callback runs, so callbacks always see the latest values.
 */
@Composable
internal fun SurveillanceDestinationContent(
    focusedCameraId: MutableState<String?>,
    requestAppUpdateFromSettings: () -> Unit,
    destination: MutableState<SurveillanceDestination>,
    homeReloadToken: MutableIntState,
    startupSelection: MutableState<StartupSelection>,
    currentLicenseMode: MutableState<LicenseMode>,
    startTransition: (suspend () -> Unit) -> Unit,
    pendingFullscreenCameraId: MutableState<String?>,
    pendingFullscreenReady: MutableState<CompletableDeferred<Unit>?>,
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    fullscreenCameraId: MutableState<String?>,
    fullscreenFromGroup: MutableState<Boolean>,
    activeRestrictedModeMessage: MutableState<RestrictedModeMessage?>,
    cameraGroups: MutableState<List<CameraGroup>>,
    activeGroupId: MutableState<String?>,
    fileManagerRestoreDirectory: MutableState<String?>,
    fileManagerRestoreFocusPath: MutableState<String?>,
    internalVideoRequest: MutableState<InternalVideoNavigationRequest?>,
    internalTextFilePath: MutableState<String?>,
    availableAppUpdate: MutableState<AppUpdateInfo?>,
    settingsFocusRestoreRequest: MutableState<Int>,
    settingsFocusSystemInfo: MutableState<Boolean>,
    launcherSettings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    launcherRequestFromStartup: MutableState<Boolean>,
    selectedLegalDocument: MutableState<LegalDocumentType>,
) {
    // Reading destination.value here subscribes this composable to it, so a navigation helper that
    // assigns destination makes this when run again and compose the new branch in place of the old
    // one.
    when (destination.value) {
        // The key wraps the home grid in homeReloadToken, so raising the token throws away all
        // remembered state inside HomeScreen and builds it again, even when the cameras and layout
        // are unchanged.
        SurveillanceDestination.HOME -> key(homeReloadToken.intValue) {
            HomeScreen(
                cameras = startupSelection.value.cameras,
                gridLayout = startupSelection.value.gridLayout,
                restrictedMode = currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED,
                focusedCameraId = focusedCameraId.value,
                onCameraFocused = { cameraId -> focusedCameraId.value = cameraId },
                onCameraSelected = { cameraId ->
                    focusedCameraId.value = cameraId
                    startTransition {
                        // The focused id is set before startTransition is called, so the grid
                        // focus follows the chosen camera whether or not the transition opens
                        // fullscreen. The helper gets the holders themselves, not their values, so
                        // it can write the pending and fullscreen state.
                        openFullscreenCamera(
                            cameraId = cameraId,
                            pendingFullscreenCameraId = pendingFullscreenCameraId,
                            pendingFullscreenReady = pendingFullscreenReady,
                            context = context,
                            isDefaultLauncher = isDefaultLauncher,
                            installedApps = installedApps,
                            cameraValidator = cameraValidator,
                            startupSelection = startupSelection,
                            fullscreenCameraId = fullscreenCameraId,
                            fullscreenFromGroup = fullscreenFromGroup,
                            destination = destination,
                        )
                    }
                },
                onRestrictedPageNavigationRequested = remember {
                    {
                        // The message is raised only under TRIAL_EXPIRED and only while no other
                        // message is shown. An open message is never replaced by the camera page
                        // limit, and repeated requests don't reset it.
                        if (
                            currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED &&
                            activeRestrictedModeMessage.value == null
                        ) {
                            activeRestrictedModeMessage.value = RestrictedModeMessage.CAMERA_PAGE_LIMIT
                        }
                    }
                },
            )
        }

        // GROUP reuses HomeScreen with the camera list from startupSelection and the layout of the
        // active group, so the cameras come from the connected list while the group supplies the
        // arrangement.
        SurveillanceDestination.GROUP -> {
            // If activeGroupId is null or names no group in cameraGroups, the composable returns
            // early and emits nothing for this destination. An example is a group deleted while it
            // was active, because onDeleteGroup below also clears activeGroupId.
            val group = cameraGroups.value.firstOrNull { it.id == activeGroupId.value } ?: return
            // Keying on the group id means that switching from one group to another discards the
            // grid's remembered state, rather than carrying it over to a different layout.
            key(group.id) {
                // The group view passes restrictedMode false and a no-op restricted action, so the
                // camera page limit message is raised only from the plain home grid.
                HomeScreen(
                    cameras = startupSelection.value.cameras,
                    gridLayout = group.gridLayout,
                    restrictedMode = false,
                    focusedCameraId = focusedCameraId.value,
                    onCameraFocused = { cameraId -> focusedCameraId.value = cameraId },
                    onCameraSelected = { cameraId ->
                        focusedCameraId.value = cameraId
                        startTransition {
                            // Same path as the home grid, but through the group variant of the
                            // fullscreen helper. It receives the same fullscreenFromGroup holder,
                            // so the two variants can record where fullscreen was opened from.
                            openFullscreenCameraFromGroup(
                                cameraId = cameraId,
                                pendingFullscreenCameraId = pendingFullscreenCameraId,
                                pendingFullscreenReady = pendingFullscreenReady,
                                context = context,
                                isDefaultLauncher = isDefaultLauncher,
                                installedApps = installedApps,
                                cameraValidator = cameraValidator,
                                startupSelection = startupSelection,
                                fullscreenCameraId = fullscreenCameraId,
                                fullscreenFromGroup = fullscreenFromGroup,
                                destination = destination,
                            )
                        }
                    },
                    onRestrictedPageNavigationRequested = {},
                    group = group,
                    onGroupChanged = { updatedGroup ->
                        CameraGroupRepository.saveGroup(context.applicationContext, updatedGroup)
                        cameraGroups.value = cameraGroups.value.map { item ->
                            if (item.id == updatedGroup.id) updatedGroup else item
                        }
                    },
                )
            }
        }

        // Draws the installed app list as it is held now. A later write to installedApps
        // recomposes this list.
        SurveillanceDestination.APPS -> AppsScreen(
            apps = installedApps.value,
        )

        // The file manager opens at the saved directory and focus path. Both are null on first
        // entry, and the media and text callbacks below fill them before leaving, so coming back
        // restores the position.
        SurveillanceDestination.FILE_MANAGER -> FileManagerScreen(
            initialDirectoryPath = fileManagerRestoreDirectory.value,
            initialFocusPath = fileManagerRestoreFocusPath.value,
            onOpenMedia = remember {
                { playlist: List<String>, startIndex: Int, directoryPath: String ->
                    internalVideoRequest.value = InternalVideoNavigationRequest(
                        playlist,
                        startIndex,
                        directoryPath,
                    )
                    // Back from the player puts the focus on the video that was opened.
                    fileManagerRestoreFocusPath.value = playlist.getOrNull(startIndex)
                    // The request and the focus path are written before the transition starts, so
                    // both are in place by the time the player destination is composed. The
                    // directory restore path isn't set here; the directory travels inside the
                    // request instead.
                    startTransition { openInternalVideoPlayer(destination) }
                }
            },
            onOpenTextFile = remember {
                { filePath: String, directoryPath: String ->
                    internalTextFilePath.value = filePath
                    // The directory and the file are stored together. Example: opening "notes.txt"
                    // in folder "/docs" stores "/docs" and the file path, and onBack at 166
                    // returns to FILE_MANAGER, which then reopens "/docs" with that file focused.
                    fileManagerRestoreDirectory.value = directoryPath
                    fileManagerRestoreFocusPath.value = filePath
                    // internalTextFilePath is set first because the editor branch at 160 returns
                    // without drawing anything when it is null.
                    startTransition { openInternalTextEditor(destination) }
                }
            },
        )

        SurveillanceDestination.INTERNAL_TEXT_EDITOR -> {
            // With no file path the branch emits nothing, instead of opening an editor on no file.
            val filePath = internalTextFilePath.value ?: return
            InternalTextEditorScreen(
                filePath,
                onBack = remember {
                    {
                        // The destination switches back first, then the path is cleared. Both
                        // happen in the same transition block, so the editor branch isn't left
                        // composing after its path becomes null.
                        startTransition {
                            destination.value = SurveillanceDestination.FILE_MANAGER
                            internalTextFilePath.value = null
                        }
                    }
                },
            )
        }

        // Grid selection edits both the home layout and the group layouts, and shows restricted
        // mode when the license mode is TRIAL_EXPIRED.
        SurveillanceDestination.GRID_SELECTION -> GridSelectionScreen(
            selectedLayout = startupSelection.value.gridLayout,
            groups = cameraGroups.value,
            isRestricted = currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED,
            onLayoutSelected = { layout ->
                SurveillancePreferences.saveHomeGridLayout(context.applicationContext, layout)
                startupSelection.value = startupSelection.value.copy(gridLayout = layout)
            },
            onGroupLayoutSelected = { groupId, layout ->
                val existingGroup = cameraGroups.value.firstOrNull { it.id == groupId }
                existingGroup?.let { group ->
                    CameraGroupRepository.saveGroup(
                        context.applicationContext,
                        group.copy(gridLayout = layout),
                    )
                }
                cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
            },
            onCreateGroup = { name ->
                val group = CameraGroupRepository.createGroup(context.applicationContext, name)
                cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
                group
            },
            onRenameGroup = { groupId, name ->
                CameraGroupRepository.renameGroup(context.applicationContext, groupId, name)
                cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
            },
            onDeleteGroup = { groupId ->
                CameraGroupRepository.deleteGroup(context.applicationContext, groupId)
                cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
                if (activeGroupId.value == groupId) activeGroupId.value = null
            },
            onBackToSettings = {
                startTransition {
                    // The navigation helpers used in this file all take the same set of context,
                    // launcher flag, app list, validator, selection and destination holders, so
                    // each can reload shared state before it switches destination.
                    openSettings(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
        )

        // Each camera callback below calls preferences and returns its Boolean to SettingsScreen,
        // so the screen learns whether the change took effect.
        SurveillanceDestination.SETTINGS -> SettingsScreen(
            cameras = startupSelection.value.cameras,
            onAddCamera = { camera ->
                val didAdd = SurveillancePreferences.addConnectedCamera(context.applicationContext, camera)
                if (didAdd) {
                    // After a successful add, the whole camera list is read back from preferences
                    // instead of appending in memory, so the order and any stored changes match
                    // storage. On false, the state is left alone.
                    startupSelection.value = startupSelection.value.copy(
                        cameras = SurveillancePreferences.readConnectedCameras(context.applicationContext),
                    )
                }
                didAdd
            },
            onUpdateCamera = { camera ->
                val didUpdate = SurveillancePreferences.updateConnectedCamera(context.applicationContext, camera)
                if (didUpdate) {
                    // Like the add path, a successful update is followed by a fresh read of the
                    // stored cameras.
                    startupSelection.value = startupSelection.value.copy(
                        cameras = SurveillancePreferences.readConnectedCameras(context.applicationContext),
                    )
                }
                didUpdate
            },
            onRemoveCamera = { cameraId ->
                val didRemove = SurveillancePreferences.removeConnectedCamera(context.applicationContext, cameraId)
                if (didRemove) {
                    // A successful removal replaces the list with the stored one.
                    startupSelection.value = startupSelection.value.copy(
                        cameras = SurveillancePreferences.readConnectedCameras(context.applicationContext),
                    )
                }
                didRemove
            },
            onRemoveAllConnectedCameras = {
                val didRemove = SurveillancePreferences.removeAllConnectedCameras(context.applicationContext)
                if (didRemove) {
                    // After removing everything, the list is set to emptyList directly rather than
                    // read back, so no storage read is needed for the known result.
                    startupSelection.value = startupSelection.value.copy(cameras = emptyList())
                }
                didRemove
            },
            onMoveCamera = { cameraId, direction ->
                val didMove = SurveillancePreferences.moveConnectedCamera(
                    context.applicationContext,
                    cameraId,
                    direction,
                )
                if (didMove) {
                    // A move changes only the order, so the stored list is read back to take the
                    // new positions. For example, moving the second camera up swaps the first two
                    // entries.
                    startupSelection.value = startupSelection.value.copy(
                        cameras = SurveillancePreferences.readConnectedCameras(context.applicationContext),
                    )
                }
                didMove
            },
            isDefaultLauncher = isDefaultLauncher.value,
            hasTrialAccess = currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED,
            onSetAsDefaultLauncher = {
                launcherRequestFromStartup.value = false
                // As the startup prompt does: the home entry may be off, and Android gives the home
                // role only to an app with a home activity.
                SurveillancePreferences.setHomeLauncherEnabled(context.applicationContext, true)
                launcherSettings.launch(
                    SurveillancePreferences.createDefaultLauncherIntent(context.applicationContext)
                )
            },
            onDefaultLauncherRestrictedAction = remember {
                {
                    // Unlike the other restricted actions, this one always assigns its message,
                    // replacing any message already shown.
                    activeRestrictedModeMessage.value = RestrictedModeMessage.DEFAULT_LAUNCHER_UNAVAILABLE
                }
            },
            onCameraCountRestrictedAction = remember {
                {
                    // The camera count limit is raised only while no message is active, so it
                    // never overwrites a message that is already open.
                    if (activeRestrictedModeMessage.value == null) {
                        activeRestrictedModeMessage.value = RestrictedModeMessage.CAMERA_COUNT_LIMIT
                    }
                }
            },
            onImportRestrictedAction = remember {
                {
                    // The import restriction uses the same guard, and only fills an empty message
                    // slot.
                    if (activeRestrictedModeMessage.value == null) {
                        activeRestrictedModeMessage.value = RestrictedModeMessage.IMPORT_SETTINGS_UNAVAILABLE
                    }
                }
            },
            onImportSettings = { uri ->
                val result = SettingsTransferManager.importSettings(
                    context.applicationContext,
                    uri,
                )
                if (result is SettingsTransferResult.Success) {
                    // On success, the whole startup selection, cameras and grid layout, is read
                    // back from preferences. Any other result leaves the in-memory state untouched
                    // and is just returned to the screen.
                    startupSelection.value =
                        SurveillancePreferences.readStartupSelection(context.applicationContext)
                    // The file's groups were added too: the drawer lists them at once.
                    cameraGroups.value = CameraGroupRepository.readGroups(context.applicationContext)
                }
                result
            },
            onExportSettings = {
                SettingsTransferManager.exportSettings(context.applicationContext)
            },
            availableAppUpdate = availableAppUpdate.value,
            onCheckForUpdates = requestAppUpdateFromSettings,
            settingsFocusRequest = settingsFocusRestoreRequest.value,
            onShowSystemInfo = {
                startTransition {
                    openSystemInfo(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            onShowLegalInformation = {
                startTransition {
                    // Legal information is a settings sub-page; its back action at 445 returns to
                    // settings.
                    openLegalInformation(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            onShowPurchaseOptions = {
                startTransition {
                    // The purchase page is reached from settings. Completing a purchase goes home
                    // at 404, and going back goes to settings at 416.
                    openPurchaseWeb(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            onBackToApps = {
                startTransition {
                    // The back action from settings goes to the home destination through the same
                    // helper used after a purchase.
                    openHome(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            settingsFocusSystemInfo = settingsFocusSystemInfo.value,
            onSelectHomeGrid = {
                startTransition {
                    // Grid selection returns to settings through onBackToSettings at 208.
                    openGridSelection(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
        )

        // The update info and the update request come from the same holder and callback that
        // settings uses, so both screens show the same update.
        SurveillanceDestination.SYSTEM_INFO -> SystemInfoScreen(
            availableAppUpdate = availableAppUpdate.value,
            onAppUpdateRequested = requestAppUpdateFromSettings,
            onBackToSettings = {
                startTransition {
                    // This variant also receives the settingsFocusSystemInfo holder.
                    // SettingsScreen reads that holder's value, so the helper can set where the
                    // focus lands when settings is shown.
                    openSettingsFocusingSystemInfo(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        settingsFocusSystemInfo = settingsFocusSystemInfo,
                        destination = destination,
                    )
                }
            },
            focusRestoreRequest = settingsFocusRestoreRequest.value,
        )

        SurveillanceDestination.PURCHASE_WEB -> PurchaseWebScreen(
            onPurchaseCompleted = {
                currentLicenseMode.value = LicenseManager.current(context).mode
                startTransition {
                    openHome(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            onBackToSettings = {
                startTransition {
                    openSettings(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
        )

        SurveillanceDestination.LEGAL_INFORMATION -> LegalInformationScreen(
            onOpenDocument = { documentType ->
                startTransition {
                    // The chosen type is handed over together with the selectedLegalDocument
                    // holder. The LEGAL_DOCUMENT branch at 457 reads that holder, so the helper
                    // has to fill it before the destination changes.
                    openLegalDocument(
                        documentType = documentType,
                        selectedLegalDocument = selectedLegalDocument,
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
            onBackToSettings = {
                startTransition {
                    openSettings(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
        )

        // The document shown is whatever selectedLegalDocument holds, and its back action returns
        // to the legal information list.
        SurveillanceDestination.LEGAL_DOCUMENT -> LegalDocumentScreen(
            documentType = selectedLegalDocument.value,
            onBackToLegalInformation = {
                startTransition {
                    openLegalInformation(
                        context = context,
                        isDefaultLauncher = isDefaultLauncher,
                        installedApps = installedApps,
                        cameraValidator = cameraValidator,
                        startupSelection = startupSelection,
                        destination = destination,
                    )
                }
            },
        )

        // These two destinations emit nothing from this composable. Listing them keeps the when
        // covering every SurveillanceDestination value.
        SurveillanceDestination.INTERNAL_VIDEO_PLAYER,
        SurveillanceDestination.FULLSCREEN,
        -> Unit
    }
}
