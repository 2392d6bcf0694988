/*
 * Holds all the state of the running UI in remembered MutableStates and hands it to navigation
 * helpers, so one suspend action can rewrite several of these states together when the destination
 * changes. startTransition only stores that action and raises transitionRunning.
 * OvalPageTransition calls runPendingTransition once the screen is covered, and clears the flag
 * when it finishes, so each change takes effect out of sight. The startup phase ends through the
 * same path, with an action that applies the licence rules, finishes startup, and queues the
 * launcher prompt and the update offer. The outer Box draws dialogs and overlays above the phase
 * content, and only in the main phase.
 */
package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The whole UI: the startup phase with its checks, then the main phase with the drawer around the
 * destination's screen. Every change of destination runs under the oval transition.
 */
@Composable
fun SurveillanceApp(homeRequestToken: Int, isHomeLaunch: Boolean) {
    val context = LocalContext.current
    // appContext serves preferences, repositories and the remembered managers; context is used for
    // the Activity intent, string lookups and the update download.
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()

    // None of these remember calls has a key, so each state lives as long as this composable stays
    // composed and starts from the value read on first composition.
    val phase = remember { mutableStateOf(SurveillancePhase.STARTUP) }
    val transitionRunning = remember { mutableStateOf(false) }
    // Holds the action stored by startTransition, or by the startup callback, until the transition
    // cover runs it through runPendingTransition.
    val pendingTransitionAction = remember { mutableStateOf<(suspend () -> Unit)?>(null) }
    val destination = remember { mutableStateOf(SurveillanceDestination.HOME) }
    val homeReloadToken = remember { mutableIntStateOf(0) }
    val focusedCameraId = remember { mutableStateOf<String?>(null) }
    val fullscreenCameraId = remember { mutableStateOf<String?>(null) }
    // These two work as a pair: the deferred is completed only when the fullscreen screen reports
    // a ready stream for the pending camera id.
    val pendingFullscreenCameraId = remember { mutableStateOf<String?>(null) }
    val pendingFullscreenReady = remember { mutableStateOf<CompletableDeferred<Unit>?>(null) }
    // Decides where leaving full screen returns to: GROUP when true, HOME when false.
    val fullscreenFromGroup = remember { mutableStateOf(false) }
    val activeGroupId = remember { mutableStateOf<String?>(null) }
    // Read from the repository once here; the drawer lists whatever this state holds.
    val cameraGroups = remember { mutableStateOf(CameraGroupRepository.readGroups(appContext)) }
    val selectedLegalDocument = remember { mutableStateOf(LegalDocumentType.IMPRINT) }
    val startupSelection = remember {
        mutableStateOf(SurveillancePreferences.readStartupSelection(appContext))
    }
    val installedApps = remember { mutableStateOf<List<InstalledApp>>(emptyList()) }
    val isDefaultLauncher = remember {
        mutableStateOf(SurveillancePreferences.isDefaultLauncher(appContext))
    }
    val cameraValidator = remember { CameraStreamValidator() }
    // Read once here, again when startup finishes, and every minute in the main phase; the drawer
    // and the startup prompt take their restricted behaviour from it.
    val currentLicenseMode = remember { mutableStateOf(LicenseManager.current(appContext).mode) }
    val activeRestrictedModeMessage = remember { mutableStateOf<RestrictedModeMessage?>(null) }
    // Holds the startup result of enforceRestrictedGridLayout and is used only to add a line to
    // the trial-expired notice.
    val restrictedGridDowngraded = remember { mutableStateOf(false) }
    val fileManagerRestoreDirectory = remember { mutableStateOf<String?>(null) }
    val fileManagerRestoreFocusPath = remember { mutableStateOf<String?>(null) }
    val internalTextFilePath = remember { mutableStateOf<String?>(null) }
    val internalVideoRequest = remember { mutableStateOf<InternalVideoNavigationRequest?>(null) }
    val settingsFocusRestoreRequest = remember { mutableStateOf(0) }
    val settingsFocusSystemInfo = remember { mutableStateOf(false) }
    // True only between Yes on the launcher prompt and the launcher settings result, so only that
    // path marks the prompt handled.
    val launcherRequestFromStartup = remember { mutableStateOf(false) }
    val showLauncherPrompt = remember { mutableStateOf(false) }
    val startupServerFailure = remember { mutableStateOf<ServerFailureReason?>(null) }

    val appUpdateManager = remember { AppUpdateManager(appContext) }
    val appUpdateChecking = remember { mutableStateOf(false) }
    val showAppUpdateUpToDateDialog = remember { mutableStateOf(false) }
    val showAppUpdateAvailableDialog = remember { mutableStateOf(false) }
    // True when the current update offer came from startup; in that case Skip records the version.
    val appUpdateDialogFromStartup = remember { mutableStateOf(false) }
    val appUpdateServerError = remember { mutableStateOf<String?>(null) }
    val availableAppUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val appUpdateDownloadState = remember { mutableStateOf<AppUpdateDownloadState?>(null) }
    // Keeps the downloaded file while the user visits the unknown-sources setting, so the result
    // callback can still open the installer.
    val pendingUpdateInstallFile = remember { mutableStateOf<File?>(null) }

    // MainActivity marks a HOME launch as not one after an unclean exit: that startup shows the
    // recovery notice.
    val recoveryMessage = remember {
        // With no key, remember computes this once from the intent the Activity had at first
        // composition. A context that is not an Activity gives no message.
        val intent = (context as? Activity)?.intent
        val homeIntent = intent?.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME)
        if (homeIntent && !isHomeLaunch) context.getString(R.string.crash_recovery_message) else null
    }

    val launcherSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; whatever the user chose, the default-launcher state is read
        // again.
        isDefaultLauncher.value = SurveillancePreferences.isDefaultLauncher(appContext)
        if (launcherRequestFromStartup.value) {
            // Only a request started by the startup prompt marks it handled, and the flag is
            // cleared so that a later request from elsewhere does not.
            SurveillancePreferences.markLauncherPromptHandled(appContext)
            launcherRequestFromStartup.value = false
        }
    }
    val updateInstallSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Back from the unknown-sources setting: the verified file goes to the installer once
        // installing is allowed.
        val file = pendingUpdateInstallFile.value
        // If installing is still not allowed, the file and the download state stay as they are.
        if (file != null && appUpdateManager.canInstallPackages()) {
            appUpdateManager.openInstaller(file)
            appUpdateDownloadState.value = null
            pendingUpdateInstallFile.value = null
        }
    }

    // Only stores the action and raises the flag. A second call before the cover runs the first
    // replaces the pending action, so only the last one runs.
    val startTransition: (suspend () -> Unit) -> Unit = { action ->
        pendingTransitionAction.value = action
        transitionRunning.value = true
    }
    // The checking flag is set before the coroutine starts, so the checking dialog shows at once;
    // the helper receives the states it changes as its result.
    val requestAppUpdate: () -> Unit = {
        appUpdateChecking.value = true
        scope.launch {
            requestAppUpdateFromSettings(
                appUpdateManager,
                appContext,
                appUpdateChecking,
                appUpdateServerError,
                availableAppUpdate,
                showAppUpdateUpToDateDialog,
                appUpdateDialogFromStartup,
                showAppUpdateAvailableDialog
            )
        }
    }

    // A HOME intent while the main phase shows anything returns to the home grid. One that comes
    // while a transition runs waits for its end and a frame, so that the cover, keyed on
    // transitionRunning, sees it end before it starts again; else the running cover drops it.
    LaunchedEffect(homeRequestToken) {
        // Token 0 is the initial value and means no HOME request yet. A new token restarts this
        // effect and cancels one still waiting, and a request outside the main phase is dropped.
        if (homeRequestToken == 0 || phase.value != SurveillancePhase.MAIN) return@LaunchedEffect
        snapshotFlow { transitionRunning.value }.first { !it }
        withFrameNanos { }
        startTransition {
            resetToStartupHome(
                appContext, isDefaultLauncher, installedApps, cameraValidator, startupSelection,
                fullscreenFromGroup, fullscreenCameraId, activeGroupId, focusedCameraId,
                homeReloadToken, destination
            )
        }
    }
    // The media process died: back to the startup phase.
    LaunchedEffect(Unit) {
        // The key never changes, so this collects for as long as the composable stays composed;
        // the collector gets the phase, transition and navigation states.
        MediaProcessRecoveryBus.recoveryEvents.collect(
            ResetOnMainCollector(
                phase, transitionRunning, pendingTransitionAction, pendingFullscreenCameraId,
                pendingFullscreenReady, fullscreenCameraId, fullscreenFromGroup, showLauncherPrompt,
                destination, startupSelection, focusedCameraId
            )
        )
    }
    // The licence state is read again every minute of the main phase.
    LaunchedEffect(phase.value) {
        // Keyed on the phase, so entering the main phase starts a fresh loop that reads at once,
        // and leaving it cancels the effect; delay(60_000) waits sixty seconds.
        while (phase.value == SurveillancePhase.MAIN) {
            currentLicenseMode.value = LicenseManager.current(appContext).mode
            delay(60_000)
        }
    }

    // Box draws its children in order, so the transition cover sits above the phase content and
    // the dialogs and the server overlay come after it.
    Box(modifier = Modifier.fillMaxSize().background(IMBlack)) {
        when (phase.value) {
            // The startup callback sets the pending action and the flag directly, so the licence
            // rules, finishStartup and the prompts all run while the cover hides the screen.
            SurveillancePhase.STARTUP -> StartupScreen(
                onStartupFinished = { selection, serverFailureReason, updateCheckResult ->
                    startupSelection.value = selection
                    startupServerFailure.value = serverFailureReason
                    pendingTransitionAction.value = {
                        currentLicenseMode.value = LicenseManager.current(appContext).mode
                        if (currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED) {
                            // The result is kept for the notice, which shows the downgrade line
                            // only when it is true.
                            restrictedGridDowngraded.value =
                                SurveillancePreferences.enforceRestrictedGridLayout(appContext)
                            // The trial-expired notice shows until it is confirmed once; the
                            // dialog's onDismiss confirms it.
                            if (!SurveillancePreferences.isRestrictedModeNoticeConfirmed(appContext)) {
                                activeRestrictedModeMessage.value = RestrictedModeMessage.TRIAL_EXPIRED_NOTICE
                            }
                            // Being the home app needs the full version: the home entry goes off
                            // and a device owner gives the other launchers back.
                            SurveillancePreferences.setHomeLauncherEnabled(appContext, false)
                            DeviceOwnerController.releaseLauncher(appContext)
                        } else if (DeviceOwnerController.isDeviceOwner(appContext)) {
                            // A device owner keeps this app as the only home app (kiosk).
                            SurveillancePreferences.setHomeLauncherEnabled(appContext, true)
                            DeviceOwnerController.enforceLauncher(appContext)
                        }
                        finishStartup(
                            SurveillancePreferences.readStartupSelection(appContext),
                            { if (isHomeLaunch) null else CameraGroupRepository.readActiveGroupId(appContext) },
                            appContext, isDefaultLauncher, installedApps, cameraValidator,
                            startupSelection, cameraGroups, focusedCameraId, activeGroupId, destination
                        )
                        // Offered once after startup, while the app is not the home app yet.
                        showLauncherPrompt.value = !isDefaultLauncher.value &&
                            currentLicenseMode.value != LicenseMode.TRIAL_EXPIRED &&
                            !SurveillancePreferences.hasHandledLauncherPrompt(appContext)
                        val update = (updateCheckResult as? AppUpdateCheckResult.UpdateAvailable)?.updateInfo
                        if (update != null &&
                            SurveillancePreferences.shouldOfferUpdateAtStartup(appContext, update.versionCode)
                        ) {
                            availableAppUpdate.value = update
                            appUpdateDialogFromStartup.value = true
                            showAppUpdateAvailableDialog.value = true
                        }
                    }
                    transitionRunning.value = true
                },
                recoveryMessage = recoveryMessage
            )
            SurveillancePhase.MAIN -> GlobalFocusBehavior(viewKey = destination.value) {
                MainPhaseContent(
                    destination = destination,
                    fullscreenCameraId = fullscreenCameraId,
                    internalVideoRequest = internalVideoRequest,
                    content = {
                        SurveillanceDestinationContent(
                            focusedCameraId, requestAppUpdate, destination, homeReloadToken,
                            startupSelection, currentLicenseMode, startTransition,
                            pendingFullscreenCameraId, pendingFullscreenReady, appContext,
                            isDefaultLauncher, installedApps, cameraValidator, fullscreenCameraId,
                            fullscreenFromGroup, activeRestrictedModeMessage, cameraGroups,
                            activeGroupId, fileManagerRestoreDirectory, fileManagerRestoreFocusPath,
                            internalVideoRequest, internalTextFilePath, availableAppUpdate,
                            settingsFocusRestoreRequest, settingsFocusSystemInfo, launcherSettings,
                            launcherRequestFromStartup, selectedLegalDocument
                        )
                    },
                    drawer = { content ->
                        val restricted = currentLicenseMode.value == LicenseMode.TRIAL_EXPIRED
                        AppDrawer(
                            homeSelected = destination.value == SurveillanceDestination.HOME,
                            appsSelected = destination.value == SurveillanceDestination.APPS,
                            fileManagerSelected = destination.value == SurveillanceDestination.FILE_MANAGER,
                            settingsSelected = destination.value == SurveillanceDestination.SETTINGS,
                            restrictedMode = restricted,
                            onHomeRequested = {
                                startTransition {
                                    // The stored group is cleared as well, so a later startup that
                                    // is not a HOME launch opens home instead of the last group.
                                    activeGroupId.value = null
                                    CameraGroupRepository.writeActiveGroupId(appContext, null)
                                    openHome(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, focusedCameraId, homeReloadToken, destination
                                    )
                                }
                            },
                            onPurchaseRequested = {
                                startTransition {
                                    purchaseWebDestination(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, destination
                                    )
                                }
                            },
                            onAppsRequested = {
                                startTransition {
                                    openAppsDestination(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, destination
                                    )
                                }
                            },
                            onFileManagerRequested = {
                                startTransition {
                                    openFileManager(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, destination
                                    )
                                }
                            },
                            onRestrictedFileManagerRequested = {
                                activeRestrictedModeMessage.value = RestrictedModeMessage.FILE_MANAGER_UNAVAILABLE
                            },
                            onSettingsRequested = {
                                startTransition {
                                    openSettings(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, destination
                                    )
                                }
                            },
                            onLegalInformationRequested = {
                                startTransition {
                                    openLegalInformation(
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, destination
                                    )
                                }
                            },
                            groups = cameraGroups.value,
                            selectedGroupId = activeGroupId.value.takeIf {
                                destination.value == SurveillanceDestination.GROUP
                            },
                            onGroupRequested = { groupId ->
                                if (restricted) {
                                    // In restricted mode a group request only shows a message, and
                                    // no transition runs.
                                    activeRestrictedModeMessage.value = RestrictedModeMessage.GROUPS_UNAVAILABLE
                                } else {
                                    startTransition {
                                        // Stored first, so that a later startup that is not a HOME
                                        // launch reopens this group.
                                        CameraGroupRepository.writeActiveGroupId(appContext, groupId)
                                        openGroup(
                                            appContext, groupId, isDefaultLauncher, installedApps,
                                            cameraValidator, startupSelection, cameraGroups, activeGroupId,
                                            focusedCameraId, fullscreenCameraId, destination
                                        )
                                    }
                                }
                            },
                            content = content
                        )
                    },
                    fullscreen = { cameraId ->
                        CameraFullscreenScreen(
                            cameras = startupSelection.value.cameras,
                            selectedCameraId = cameraId,
                            onPreviousCamera = {
                                fullscreenCameraId.value =
                                    neighbourCameraId(startupSelection.value.cameras, cameraId, -1)
                            },
                            onNextCamera = {
                                fullscreenCameraId.value =
                                    neighbourCameraId(startupSelection.value.cameras, cameraId, 1)
                            },
                            onBackToHome = {
                                startTransition {
                                    // Back goes to the group when full screen was opened from one,
                                    // and to home otherwise. Switching to the previous or next
                                    // camera changes only fullscreenCameraId and runs no
                                    // transition.
                                    returnToDestination(
                                        if (fullscreenFromGroup.value) SurveillanceDestination.GROUP else SurveillanceDestination.HOME,
                                        appContext, isDefaultLauncher, installedApps, cameraValidator,
                                        startupSelection, fullscreenCameraId, focusedCameraId,
                                        fullscreenFromGroup, destination
                                    )
                                }
                            },
                            onHomeRequested = {
                                startTransition {
                                    // The group lambda yields the active group only when full
                                    // screen was opened from a group.
                                    restoreGroupDestination(
                                        { if (fullscreenFromGroup.value) activeGroupId.value else null },
                                        appContext, fullscreenCameraId.value, isDefaultLauncher,
                                        installedApps, cameraValidator, startupSelection, cameraGroups,
                                        focusedCameraId, activeGroupId, destination, fullscreenCameraId,
                                        fullscreenFromGroup
                                    )
                                }
                            },
                            onStreamReady = { readyCameraId ->
                                if (pendingFullscreenCameraId.value == readyCameraId) {
                                    // Ready reports for any other camera are ignored, so only the
                                    // awaited camera completes the deferred.
                                    pendingFullscreenReady.value?.complete(Unit)
                                }
                            }
                        )
                    },
                    videoPlayer = { request ->
                        InternalVideoPlayerScreen(
                            request = request,
                            onBack = {
                                fileManagerRestoreDirectory.value = request.directoryPath
                                startTransition { openFileManager(destination, internalVideoRequest) }
                            }
                        )
                    }
                )
            }
        }

        // Always composed. running switches it on, onCovered runs the pending action under the
        // cover, and onFinished lowers the flag that gates the dialogs below.
        OvalPageTransition(
            running = transitionRunning.value,
            onCovered = { runPendingTransition(phase, pendingTransitionAction) },
            onFinished = { transitionRunning.value = false }
        )

        // Dialogs wait for the main phase and for the transition to end. Their states persist in
        // the meantime, so an offer set during startup appears once the cover is gone.
        if (phase.value == SurveillancePhase.MAIN && !transitionRunning.value) {
            activeRestrictedModeMessage.value?.let { message ->
                RestrictedModeMessageDialog(
                    message = message,
                    gridDowngraded = restrictedGridDowngraded.value,
                    onDismiss = {
                        if (message == RestrictedModeMessage.TRIAL_EXPIRED_NOTICE) {
                            // Only the trial-expired notice is remembered as confirmed, so other
                            // messages can appear again. Back or a tap outside also lands here,
                            // because this is the dialog's dismiss request too.
                            SurveillancePreferences.markRestrictedModeNoticeConfirmed(appContext)
                        }
                        activeRestrictedModeMessage.value = null
                    },
                    onPurchase = {
                        activeRestrictedModeMessage.value = null
                        startTransition {
                            // The message is cleared before the transition so it does not reappear
                            // when the cover ends.
                            purchaseWebDestination(
                                appContext, isDefaultLauncher, installedApps, cameraValidator,
                                startupSelection, destination
                            )
                        }
                    }
                )
            }
            // Waits while a restricted message is open, so the trial-expired notice and the
            // launcher prompt never show together.
            if (showLauncherPrompt.value && activeRestrictedModeMessage.value == null) {
                // Yes enables the home entry before opening the default-launcher chooser, and sets
                // the flag that lets the result mark the prompt handled. No marks it handled at
                // once, so the prompt is not offered again.
                LauncherPromptDialog(
                    onYes = {
                        showLauncherPrompt.value = false
                        launcherRequestFromStartup.value = true
                        SurveillancePreferences.setHomeLauncherEnabled(appContext, true)
                        launcherSettings.launch(SurveillancePreferences.createDefaultLauncherIntent(appContext))
                    },
                    onNo = {
                        showLauncherPrompt.value = false
                        SurveillancePreferences.markLauncherPromptHandled(appContext)
                    }
                )
            }
            // Install closes the offer and hands the download to a coroutine in this composable's
            // scope, which is cancelled if the composable leaves the composition.
            AppUpdateDialogs(
                appUpdateChecking = appUpdateChecking,
                showAppUpdateUpToDateDialog = showAppUpdateUpToDateDialog,
                showAppUpdateAvailableDialog = showAppUpdateAvailableDialog,
                appUpdateDialogFromStartup = appUpdateDialogFromStartup,
                availableAppUpdate = availableAppUpdate,
                appUpdateDownloadState = appUpdateDownloadState,
                onInstall = { update ->
                    showAppUpdateAvailableDialog.value = false
                    scope.launch {
                        downloadAndInstallAppUpdate(
                            appUpdateManager, update, context, updateInstallSettingsLauncher,
                            appUpdateDownloadState, pendingUpdateInstallFile, appUpdateServerError,
                            appUpdateDialogFromStartup, showAppUpdateAvailableDialog
                        )
                    }
                }
            )
        }

        if (phase.value == SurveillancePhase.MAIN) {
            // A startup server failure takes precedence over an update server error, and both are
            // cleared when the overlay expires. Unlike the dialogs, this overlay also shows during
            // transitions.
            val serverMessage = startupServerFailure.value?.let { serverFailureMessage(context, it) }
                ?: appUpdateServerError.value
            serverMessage?.let { message ->
                ServerErrorOverlay(
                    message = message,
                    onExpired = {
                        startupServerFailure.value = null
                        appUpdateServerError.value = null
                    }
                )
            }
        }
    }
}

/**
 * Full screen and the internal video player fill the window; every other destination is drawn
 * inside the drawer.
 */
@Composable
private fun MainPhaseContent(
    destination: MutableState<SurveillanceDestination>,
    fullscreenCameraId: MutableState<String?>,
    internalVideoRequest: MutableState<InternalVideoNavigationRequest?>,
    content: @Composable () -> Unit,
    drawer: @Composable (@Composable () -> Unit) -> Unit,
    fullscreen: @Composable (String) -> Unit,
    videoPlayer: @Composable (InternalVideoNavigationRequest) -> Unit
) {
    // Both values are read into locals so the null checks smart-cast. FULLSCREEN without a camera
    // id, or the video destination without a request, falls back to the drawer.
    val fullscreenId = fullscreenCameraId.value
    val videoRequest = internalVideoRequest.value
    when {
        destination.value == SurveillanceDestination.FULLSCREEN && fullscreenId != null -> fullscreen(fullscreenId)
        destination.value == SurveillanceDestination.INTERNAL_VIDEO_PLAYER && videoRequest != null -> videoPlayer(videoRequest)
        else -> drawer(content)
    }
}

/** The camera before (-1) or after (1) cameraId in position order, wrapping around. */
internal fun neighbourCameraId(cameras: List<ConnectedCamera>, cameraId: String, step: Int): String {
    // Sorting by position makes the order independent of the list's own order.
    val sorted = cameras.sortedBy { it.position }
    val index = sorted.indexOfFirst { it.id == cameraId }
    // indexOfFirst returns -1 for an unknown id and for an empty list, so both cases return
    // cameraId unchanged.
    if (index < 0 || sorted.isEmpty()) return cameraId
    // Adding the size keeps the sum non-negative for step -1. With three cameras, index 0 and step
    // -1 give (0 - 1 + 3) % 3 = 2, the last camera; index 2 and step 1 give (2 + 1 + 3) % 3 = 0.
    return sorted[(index + step + sorted.size) % sorted.size].id
}

@Composable
private fun RestrictedModeMessageDialog(
    message: RestrictedModeMessage,
    gridDowngraded: Boolean,
    onDismiss: () -> Unit,
    onPurchase: () -> Unit
) {
    // The when is exhaustive, so a new RestrictedModeMessage fails to compile until it has a title
    // and a text.
    val (title, text) = when (message) {
        RestrictedModeMessage.TRIAL_EXPIRED_NOTICE ->
            R.string.restricted_mode_notice_title to R.string.restricted_mode_notice_message
        RestrictedModeMessage.DEFAULT_LAUNCHER_UNAVAILABLE ->
            R.string.restricted_launcher_notice_title to R.string.restricted_launcher_notice_message
        RestrictedModeMessage.CAMERA_PAGE_LIMIT ->
            R.string.restricted_camera_page_limit_title to R.string.restricted_camera_page_limit_message
        RestrictedModeMessage.CAMERA_COUNT_LIMIT ->
            R.string.restricted_camera_count_limit_title to R.string.restricted_camera_count_limit_message
        RestrictedModeMessage.IMPORT_SETTINGS_UNAVAILABLE ->
            R.string.restricted_import_settings_title to R.string.restricted_import_settings_message
        RestrictedModeMessage.FILE_MANAGER_UNAVAILABLE ->
            R.string.restricted_file_manager_title to R.string.restricted_file_manager_message
        RestrictedModeMessage.GROUPS_UNAVAILABLE ->
            R.string.restricted_groups_title to R.string.restricted_groups_message
    }
    val okFocus = remember { FocusRequester() }
    // Dismissing by back or an outside tap calls onDismiss, the same as OK.
    Dialog(onDismissRequest = onDismiss) {
        DialogSurface {
            Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(text), color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // The downgrade line appears only on the trial-expired notice, and only when startup
            // reported that the grid was reduced.
            if (gridDowngraded && message == RestrictedModeMessage.TRIAL_EXPIRED_NOTICE) {
                Text(
                    stringResource(R.string.restricted_mode_grid_downgraded_message),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                FocusedTextButton(
                    text = stringResource(R.string.action_ok),
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    focusRequester = okFocus
                )
                FocusedTextButton(
                    text = stringResource(R.string.license_purchase_button),
                    onClick = onPurchase,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
    // Keyed on the message, so focus moves to OK again when another message replaces the one
    // shown. runCatching stops a request made before the button is attached from crashing.
    LaunchedEffect(message) { runCatching { okFocus.requestFocus() } }
}

@Composable
private fun LauncherPromptDialog(onYes: () -> Unit, onNo: () -> Unit) {
    val yesFocus = remember { FocusRequester() }
    // A dismiss counts as No, so backing out also marks the prompt handled.
    Dialog(onDismissRequest = onNo) {
        DialogSurface {
            Text(
                stringResource(R.string.launcher_prompt_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                stringResource(R.string.launcher_prompt_message),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                FocusedTextButton(
                    text = stringResource(R.string.launcher_prompt_no),
                    onClick = onNo,
                    modifier = Modifier.weight(1f)
                )
                // Yes comes second in the row but gets the initial focus through yesFocus.
                FocusedTextButton(
                    text = stringResource(R.string.launcher_prompt_yes),
                    onClick = onYes,
                    modifier = Modifier.weight(1f),
                    focusRequester = yesFocus
                )
            }
        }
    }
    // Requests focus once; runCatching guards against the button not being attached yet.
    LaunchedEffect(Unit) { runCatching { yesFocus.requestFocus() } }
}

/**
 * The update dialogs: checking, up to date, an update to install or skip, and the download.
 */
@Composable
private fun AppUpdateDialogs(
    appUpdateChecking: MutableState<Boolean>,
    showAppUpdateUpToDateDialog: MutableState<Boolean>,
    showAppUpdateAvailableDialog: MutableState<Boolean>,
    appUpdateDialogFromStartup: MutableState<Boolean>,
    availableAppUpdate: MutableState<AppUpdateInfo?>,
    appUpdateDownloadState: MutableState<AppUpdateDownloadState?>,
    onInstall: (AppUpdateInfo) -> Unit
) {
    val context = LocalContext.current
    val downloadState = appUpdateDownloadState.value
    val update = availableAppUpdate.value
    // Only one dialog shows at a time, in this priority: download progress, checking, up to date,
    // then an update offer, which also needs a non-null update.
    when {
        downloadState != null -> AppUpdateDownloadDialog(downloadState)
        appUpdateChecking.value -> AppUpdateCheckingDialog()
        showAppUpdateUpToDateDialog.value -> AppUpdateUpToDateDialog(
            onConfirm = { showAppUpdateUpToDateDialog.value = false }
        )
        showAppUpdateAvailableDialog.value && update != null -> AppUpdateAvailableDialog(
            updateInfo = update,
            allowSkip = true,
            skipPermanently = appUpdateDialogFromStartup.value,
            onInstall = { onInstall(update) },
            onSkip = {
                // Skipping the offer at startup remembers this version.
                if (appUpdateDialogFromStartup.value) {
                    SurveillancePreferences.markUpdateVersionSkipped(context.applicationContext, update.versionCode)
                }
                showAppUpdateAvailableDialog.value = false
            }
        )
    }
}
