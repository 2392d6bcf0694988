/*
 * Shows the launcher's settings page as a Compose screen: a menu column on the left and the list
 * of connected cameras on the right. Camera changes, imports, exports and licence actions go to
 * the caller's callbacks, and every dialog is driven by state fields held here. Each dialog is
 * composed after the main Row and shows while its flag or value is set; closing it resets that
 * state. A LaunchedEffect re-checks the camera streams whenever a stream-relevant field changes,
 * and the results feed each row's status button. Keyboard focus is tracked through
 * FocusRequesters: the last focused menu row is remembered and gets focus back on start-up and
 * whenever settingsFocusRequest rises.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/**
 * Cameras allowed in restricted mode: one page of the largest layout that mode keeps (2x2).
 */
private val RESTRICTED_CAMERA_LIMIT = CameraGridLayout.FOUR.rows * CameraGridLayout.FOUR.columns

/**
 * Display names for the language dialog. A tag from AppLanguageManager.supportedLanguageTags that
 * has no entry here is left out of the options by the mapNotNull further down.
 */
private val LANGUAGE_NAMES = mapOf(
    "en" to R.string.language_name_en,
    "de" to R.string.language_name_de,
    "ru" to R.string.language_name_ru,
    "es" to R.string.language_name_es,
    "it" to R.string.language_name_it,
    "fr" to R.string.language_name_fr,
)

/**
 * The SETTINGS destination. The left column holds the menu (SettingsMenuColumn) with the
 * licence state, purchase and legal links; the right part lists the cameras with their stream
 * status and actions. hasTrialAccess is true in restricted mode: then the launcher, import and
 * camera-count actions go to their restricted callbacks.
 */
@Composable
internal fun SettingsScreen(
    cameras: List<ConnectedCamera>,
    onAddCamera: (ConnectedCamera) -> Boolean,
    onUpdateCamera: (ConnectedCamera) -> Boolean,
    onRemoveCamera: (String) -> Boolean,
    onRemoveAllConnectedCameras: () -> Boolean,
    onMoveCamera: (String, Int) -> Boolean,
    isDefaultLauncher: Boolean,
    hasTrialAccess: Boolean,
    onSetAsDefaultLauncher: () -> Unit,
    onDefaultLauncherRestrictedAction: () -> Unit,
    onCameraCountRestrictedAction: () -> Unit,
    onImportRestrictedAction: () -> Unit,
    onImportSettings: (Uri) -> SettingsTransferResult,
    onExportSettings: () -> SettingsTransferResult,
    availableAppUpdate: AppUpdateInfo?,
    onCheckForUpdates: () -> Unit,
    settingsFocusRequest: Int,
    onShowSystemInfo: () -> Unit,
    onShowLegalInformation: () -> Unit,
    onShowPurchaseOptions: () -> Unit,
    onBackToApps: () -> Unit,
    settingsFocusSystemInfo: Boolean,
    onSelectHomeGrid: () -> Unit,
    cameraValidator: CameraStreamValidator = remember { CameraStreamValidator() },
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Restricted mode is the same flag as hasTrialAccess. Under it, new cameras stop at
    // RESTRICTED_CAMERA_LIMIT, and rows beyond the limit are marked as disabled.
    val restrictedMode = hasTrialAccess

    // One requester for each focusable menu row. Most are only handed to SettingsMenuColumn. Those
    // used here wire the purchase, legal and Add camera buttons into the D-pad order.
    val gridSelectionFocusRequester = remember { FocusRequester() }
    val systemSettingsFocusRequester = remember { FocusRequester() }
    val networkSettingsFocusRequester = remember { FocusRequester() }
    val languageSettingsFocusRequester = remember { FocusRequester() }
    val launcherButtonFocusRequester = remember { FocusRequester() }
    val importSettingsFocusRequester = remember { FocusRequester() }
    val exportSettingsFocusRequester = remember { FocusRequester() }
    val appUpdateFocusRequester = remember { FocusRequester() }
    val addCameraFocusRequester = remember { FocusRequester() }
    val purchaseFocusRequester = remember { FocusRequester() }
    val legalInformationFocusRequester = remember { FocusRequester() }
    val lastSettingsFocus = remember {
        // Remembered once, so the starting target is fixed at first composition: the app-update
        // row when returning from system info, otherwise the grid selection row.
        mutableStateOf(if (settingsFocusSystemInfo) appUpdateFocusRequester else gridSelectionFocusRequester)
    }
    // Called from the menu buttons' onFocusChanged. Whichever row last got focus becomes the
    // target for start-up focus, for focus restores and for the left move out of Add camera.
    val rememberSettingsFocus: (FocusRequester) -> Unit = { lastSettingsFocus.value = it }

    // Kept as MutableState objects, not delegated vars, because SettingsMenuColumn receives the
    // holders themselves and sets them to open the dialogs composed at the end of this screen.
    val showLanguageDialog = remember { mutableStateOf(false) }
    val showImportSettingsInfoDialog = remember { mutableStateOf(false) }
    val exportSuccessResult = remember { mutableStateOf<SettingsTransferResult.Success?>(null) }
    val exportErrorMessage = remember { mutableStateOf<String?>(null) }
    // Read once here and read again each time hasTrialAccess changes, in the effect below.
    val licenseSnapshot = remember { mutableStateOf(LicenseManager.current(context)) }
    var importMessage by remember { mutableStateOf<String?>(null) }
    // Title and app choices for the chooser dialog. It is set only when an intent resolves to more
    // than one activity.
    var settingsChooser by remember { mutableStateOf<Pair<String, List<SettingsAppChoice>>?>(null) }

    // Flags for the add flow. The add-method dialog clears its own flag and sets one of
    // showManual, showIpSearch or showReolinkUid.
    var showAddMethod by remember { mutableStateOf(false) }
    var showManual by remember { mutableStateOf(false) }
    var showIpSearch by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showReolinkUid by remember { mutableStateOf(false) }
    var showDeleteAll by remember { mutableStateOf(false) }
    // The camera being edited, and whether the edit repairs a reported problem.
    var editCamera by remember { mutableStateOf<Pair<ConnectedCamera, Boolean>?>(null) }
    var deleteCamera by remember { mutableStateOf<ConnectedCamera?>(null) }
    // The camera whose move dialog is open. A successful move puts its id in focusAfterMove so its
    // Move button gets focus back once the list has recomposed.
    var moveCamera by remember { mutableStateOf<ConnectedCamera?>(null) }
    var issueCamera by remember { mutableStateOf<ConnectedCamera?>(null) }
    var focusAfterMove by remember { mutableStateOf<String?>(null) }
    // Stream check results keyed by camera id. A missing entry makes the row show the checking
    // text and keeps its status button disabled.
    var validationResults by remember { mutableStateOf<Map<String, CameraValidationResult>>(emptyMap()) }
    // A plain map rather than state, so adding entries triggers no recomposition. Entries are
    // created by getOrPut on a row's first composition and are keyed by id, so a row keeps its
    // requesters after being moved.
    val rowFocusRequesters = remember { mutableMapOf<String, CameraRowFocusRequesters>() }
    val cameraListScrollState = rememberScrollState()
    // Camera count from the previous run of the LaunchedEffect(cameras), used there to tell an
    // added camera from a deleted one.
    var knownCameraCount by remember { mutableIntStateOf(cameras.size) }
    // Stream profiles are loaded once and shared by the manual and scanner dialogs.
    val profiles = remember { CameraStreamProfileRepository(context).load() }

    // The licence can change while the app runs (trial end, purchase); the mode decides the rows.
    LaunchedEffect(hasTrialAccess) {
        licenseSnapshot.value = LicenseManager.current(context)
    }
    LaunchedEffect(Unit) {
        // Yields once before asking for focus. runCatching absorbs the exception requestFocus
        // throws when the requester is not attached to any composable yet.
        yield()
        runCatching { lastSettingsFocus.value.requestFocus() }
    }
    // Each increase hands focus back to the settings row that had it last, e.g. after a dialog of
    // the app shell closed.
    LaunchedEffect(settingsFocusRequest) {
        // The starting value, zero, restores nothing. Only a raised counter moves focus back.
        if (settingsFocusRequest <= 0) return@LaunchedEffect
        delay(160)
        runCatching { lastSettingsFocus.value.requestFocus() }
    }
    // Reads the state value, so a recomposition after the remembered row changes registers the new
    // requester under the same key.
    RegisterGlobalFocusRestorer(key = "settings_last_focus", focusRequester = lastSettingsFocus.value)

    // Names, positions and the name flag do not touch the streams, so changing them checks nothing
    // again.
    LaunchedEffect(cameras.map { it.copy(name = "", position = 0, showNameInViews = false) }) {
        // Clearing first makes every row show the checking text while the new pass runs. For
        // example, changing a camera's port restarts the check, while renaming it does not change
        // the key and keeps the old results.
        validationResults = emptyMap()
        // If the key changes again during a pass, LaunchedEffect cancels this coroutine, so a
        // stale result map is never assigned.
        validationResults = coroutineScope { validateCameras(cameras, cameraValidator) }
    }
    LaunchedEffect(cameras) {
        if (cameras.size > knownCameraCount) {
            // A larger list means a camera was added, so the list is scrolled to its end.
            CameraListScrollToEnd(cameraListScrollState).scrollToEnd()
        }
        // A deleted row took the focus with it: it goes to Add camera, above the list.
        if (cameras.size < knownCameraCount) {
            // Yields once before the request, as the start-up focus request does.
            yield()
            runCatching { addCameraFocusRequester.requestFocus() }
        }
        // Updated after both comparisons. A move keeps the size the same, so neither branch runs
        // then.
        knownCameraCount = cameras.size
        focusAfterMove?.let { id ->
            yield()
            // The requester is looked up by id, so it finds the moved camera's row at its new
            // position.
            runCatching { rowFocusRequesters[id]?.move?.requestFocus() }
            focusAfterMove = null
        }
    }

    // A null uri means the picker was cancelled, and nothing is shown. Otherwise the result
    // becomes importMessage, which opens the message dialog; for example, a Success with three
    // cameras gives the success text followed by the plural text for 3.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            importMessage = when (val result = onImportSettings(uri)) {
                is SettingsTransferResult.Success -> context.getString(R.string.settings_import_success) + " " +
                    context.resources.getQuantityString(
                        R.plurals.camera_ip_search_added_count,
                        result.importedCameraCount,
                        result.importedCameraCount,
                    )
                is SettingsTransferResult.Failure -> context.getString(settingsTransferFailureMessage(result.reason))
            }
        }
    }

    // Resolves each intent to matching activities and merges them, dropping duplicates by package
    // and activity name. So two intents that both open the same activity count as one choice,
    // which is then launched directly without a chooser.
    val openSettingsIntents: (List<Intent>, String) -> Unit = { intents, title ->
        val packageManager = context.packageManager
        val choices = intents.flatMap { intent ->
            packageManager.queryIntentActivities(intent, 0).map { info ->
                SettingsAppChoice(
                    label = info.loadLabel(packageManager).toString(),
                    packageName = info.activityInfo.packageName,
                    activityName = info.activityInfo.name,
                    icon = info.loadIcon(packageManager),
                    intentAction = intent.action.orEmpty(),
                )
            }
        }.distinctBy { it.packageName to it.activityName }
        when (choices.size) {
            // No app can handle any of the intents.
            0 -> Toast.makeText(context, R.string.settings_no_matching_app, Toast.LENGTH_LONG).show()
            1 -> launchSettingsChoice(context, choices.single())
            else -> settingsChooser = title to choices
        }
    }
    // Restricted mode stops new cameras once the limit is reached.
    val requestNewCamera: (() -> Unit) -> Unit = { open ->
        if (restrictedMode && cameras.size >= RESTRICTED_CAMERA_LIMIT) onCameraCountRestrictedAction() else open()
    }

    // Back is caught in the preview pass, before focused children see it. On key down it leaves to
    // the apps screen and consumes the event; other keys pass on.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    onBackToApps()
                    true
                } else {
                    false
                }
            }
            .padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(
            modifier = Modifier
                .width(340.dp)
                .fillMaxHeight()
                // Back from system info the column starts at its end, where that row lies, so the
                // row is in the window and can take the focus.
                .verticalScroll(rememberScrollState(if (settingsFocusSystemInfo) Int.MAX_VALUE else 0)),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.settings_primary_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Shows licenseSnapshot as it stands now, so it updates after the refresh in
            // LaunchedEffect(hasTrialAccess).
            SettingsLicenseBlock(licenseSnapshot.value)
            // SettingsMenuColumn returns a composable lambda, which is invoked right away in this
            // Column.
            SettingsMenuColumn(
                onSelectHomeGrid = onSelectHomeGrid,
                gridSelectionFocusRequester = gridSelectionFocusRequester,
                systemSettingsFocusRequester = systemSettingsFocusRequester,
                networkSettingsFocusRequester = networkSettingsFocusRequester,
                isDefaultLauncher = isDefaultLauncher,
                restrictedMode = restrictedMode,
                languageSettingsFocusRequester = languageSettingsFocusRequester,
                launcherButtonFocusRequester = launcherButtonFocusRequester,
                onRestrictedLauncherInfoRequested = onDefaultLauncherRestrictedAction,
                onSetDefaultLauncher = onSetAsDefaultLauncher,
                onRestrictedImportSettingsRequested = onImportRestrictedAction,
                importSettingsFocusRequester = importSettingsFocusRequester,
                exportSettingsFocusRequester = exportSettingsFocusRequester,
                onSystemInfoRequested = onShowSystemInfo,
                appUpdateFocusRequester = appUpdateFocusRequester,
                addCameraFocusRequester = addCameraFocusRequester,
                rememberSettingsFocus = rememberSettingsFocus,
                openSettingsIntents = openSettingsIntents,
                context = context,
                showLanguageDialog = showLanguageDialog,
                showImportSettingsInfoDialog = showImportSettingsInfoDialog,
                onExportSettings = onExportSettings,
                exportSuccessResult = exportSuccessResult,
                exportErrorMessage = exportErrorMessage,
                purchaseFocusRequester = purchaseFocusRequester,
                legalInformationFocusRequester = legalInformationFocusRequester,
                licenseSnapshot = licenseSnapshot,
            )()
            val fullVersion = licenseSnapshot.value.mode == LicenseMode.FULL
            // The purchase button exists only outside full mode. Its up, down and right links keep
            // the D-pad chain unbroken between the update row, the legal link and Add camera.
            if (!fullVersion) {
                FocusedTextButton(
                    text = stringResource(R.string.license_purchase_button),
                    onClick = onShowPurchaseOptions,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusProperties {
                            up = appUpdateFocusRequester
                            down = legalInformationFocusRequester
                            right = addCameraFocusRequester
                        },
                    focusRequester = purchaseFocusRequester,
                    onFocusChanged = { rememberSettingsFocus(purchaseFocusRequester) },
                )
            }
            FocusedTextButton(
                text = stringResource(R.string.legal_information_link),
                onClick = onShowLegalInformation,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties {
                        // In full mode the purchase button is absent, so up from the legal link
                        // jumps straight to the app-update row.
                        up = if (fullVersion) appUpdateFocusRequester else purchaseFocusRequester
                        right = addCameraFocusRequester
                    },
                focusRequester = legalInformationFocusRequester,
                onFocusChanged = { rememberSettingsFocus(legalInformationFocusRequester) },
            )
            // Shown only while an update is known. It has no requester and no onFocusChanged, so
            // it never becomes the remembered focus.
            if (availableAppUpdate != null) {
                FocusedTextButton(
                    text = stringResource(R.string.settings_update_available_action),
                    onClick = onCheckForUpdates,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusProperties { right = addCameraFocusRequester },
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            Text(
                text = stringResource(R.string.settings_secondary_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.settings_secondary_description),
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFFB7BBC2),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Left from Add camera returns to whichever menu row had focus last, not to a
                // fixed one.
                FocusedTextButton(
                    text = stringResource(R.string.camera_add_action),
                    onClick = { requestNewCamera { showAddMethod = true } },
                    modifier = Modifier.focusProperties { left = lastSettingsFocus.value },
                    focusRequester = addCameraFocusRequester,
                )
                // Scanning adds cameras too, so it goes through the same restricted-mode count
                // check as Add camera.
                FocusedTextButton(
                    text = stringResource(R.string.camera_scan_action),
                    onClick = { requestNewCamera { showScanner = true } },
                )
                // Disabled on an empty list, so the confirmation dialog never opens with nothing
                // to delete.
                FocusedTextButton(
                    text = stringResource(R.string.camera_delete_all_action),
                    onClick = { showDeleteAll = true },
                    enabled = cameras.isNotEmpty(),
                )
            }
            // Uses the scroll state that LaunchedEffect(cameras) scrolls to the end after an
            // addition.
            Column(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(cameraListScrollState),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (cameras.isEmpty()) {
                    Text(
                        text = stringResource(R.string.camera_list_empty),
                        color = Color(0xFFD2D5DA),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Positions are 1-based. The overLimit flag marks every row from index
                // RESTRICTED_CAMERA_LIMIT onward; with a limit of four, the fifth camera (index 4)
                // is the first one marked.
                cameras.forEachIndexed { index, camera ->
                    SettingsCameraRow(
                        position = index + 1,
                        camera = camera,
                        result = validationResults[camera.id],
                        overLimit = restrictedMode && index >= RESTRICTED_CAMERA_LIMIT,
                        focusRequesters = rowFocusRequesters.getOrPut(camera.id) { CameraRowFocusRequesters() },
                        onShowIssue = { issueCamera = camera },
                        onEdit = { editCamera = camera to false },
                        onDelete = { deleteCamera = camera },
                        onMove = { moveCamera = camera },
                        onToggleShowName = { onUpdateCamera(camera.copy(showNameInViews = !camera.showNameInViews)) },
                    )
                }
            }
        }
    }

    if (showLanguageDialog.value) {
        val selectedFocus = remember { FocusRequester() }
        // The system-default entry goes first with a blank tag. onSelected turns a blank tag into
        // null before calling setLanguage.
        val options = listOf("" to stringResource(R.string.language_system_default)) +
            AppLanguageManager.supportedLanguageTags.mapNotNull { tag ->
                LANGUAGE_NAMES[tag]?.let { tag to stringResource(it) }
            }
        val dismiss = { showLanguageDialog.value = false }
        SettingsDialog(onDismiss = dismiss, initialFocus = selectedFocus) {
            // orEmpty makes a null selected tag match the blank system-default entry, so that
            // option shows as selected.
            LanguageSelectionContent(
                options = options,
                selectedLanguageTag = AppLanguageManager.selectedLanguageTag(context).orEmpty(),
                selectedFocusRequester = selectedFocus,
                onSelected = { tag ->
                    dismiss()
                    // The application context keeps setLanguage from recreating the activity
                    // itself; it is recreated here once, on every Android version.
                    AppLanguageManager.setLanguage(context.applicationContext, tag.ifBlank { null })
                    AppLanguageManager.findActivity(context)?.recreate()
                },
                onDismiss = dismiss,
            )
        }
    }
    // Confirming the info dialog closes it and opens the document picker for any MIME type. If the
    // launch throws, the import message dialog reports that no file source is available.
    if (showImportSettingsInfoDialog.value) {
        val okFocus = remember { FocusRequester() }
        SettingsDialog(onDismiss = { showImportSettingsInfoDialog.value = false }, initialFocus = okFocus) {
            ImportSettingsInfoDialogContent(
                onConfirm = {
                    showImportSettingsInfoDialog.value = false
                    runCatching { importLauncher.launch(arrayOf("*/*")) }.onFailure {
                        importMessage = context.getString(R.string.settings_transfer_file_unavailable)
                    }
                },
                okFocusRequester = okFocus,
            )
        }
    }
    // Null file name or storage location are shown as blank text rather than hiding the dialog.
    exportSuccessResult.value?.let { result ->
        val okFocus = remember { FocusRequester() }
        val dismiss = { exportSuccessResult.value = null }
        SettingsDialog(onDismiss = dismiss, initialFocus = okFocus) {
            ExportSettingsSuccessDialogContent(
                fileName = result.fileName.orEmpty(),
                storageLocation = result.storageLocation.orEmpty(),
                onConfirm = dismiss,
                okFocusRequester = okFocus,
            )
        }
    }
    // Set by the menu's export action when it fails. Dismissing clears it.
    exportErrorMessage.value?.let { message ->
        SettingsMessageDialog(
            title = stringResource(R.string.settings_export_settings),
            message = message,
            onDismiss = { exportErrorMessage.value = null },
        )
    }
    // Carries both success and failure text from the import launcher above.
    importMessage?.let { message ->
        SettingsMessageDialog(
            title = stringResource(R.string.settings_import_settings),
            message = message,
            onDismiss = { importMessage = null },
        )
    }
    settingsChooser?.let { (title, choices) ->
        val focusRequesters = remember(choices) { choices.map { FocusRequester() } }
        val dismiss = { settingsChooser = null }
        SettingsDialog(onDismiss = dismiss, initialFocus = focusRequesters.first()) {
            // The content builder returns a function that takes the dialog's receiver scope; it is
            // applied with this.
            SettingsAppChooserDialogContent(
                title = title,
                onDismiss = dismiss,
                choices = choices,
                focusRequesters = focusRequesters,
                onSelect = { choice ->
                    dismiss()
                    launchSettingsChoice(context, choice)
                },
            )(this)
        }
    }

    // Each method choice closes this dialog and sets the flag of the dialog for that method.
    if (showAddMethod) {
        val profileFocus = remember { FocusRequester() }
        SettingsDialog(
            onDismiss = { showAddMethod = false },
            initialFocus = profileFocus,
            content = CameraAddMethodDialogContent(
                onProfileSelected = {
                    showAddMethod = false
                    showManual = true
                },
                profileFocusRequester = profileFocus,
                onIpSearchSelected = {
                    showAddMethod = false
                    showIpSearch = true
                },
                onReolinkUidSelected = {
                    showAddMethod = false
                    showReolinkUid = true
                },
                onDismiss = { showAddMethod = false },
            ),
        )
    }
    // The manual, IP search and scanner dialogs share the screen's validator and receive the
    // current list.
    if (showManual) {
        ManualCameraDialog(
            cameras = cameras,
            profiles = profiles,
            onAddCamera = onAddCamera,
            validator = cameraValidator,
            onDismiss = { showManual = false },
        )
    }
    if (showIpSearch) {
        IpCameraSearchDialog(
            cameras = cameras,
            onAddCamera = onAddCamera,
            validator = cameraValidator,
            onDismiss = { showIpSearch = false },
        )
    }
    if (showScanner) {
        CameraScannerDialog(
            cameras = cameras,
            profiles = profiles,
            onAddCamera = onAddCamera,
            validator = cameraValidator,
            onDismiss = { showScanner = false },
        )
    }
    if (showReolinkUid) {
        // The number the new camera would get, one past the current count.
        ReolinkUidCameraDialog(
            cameraNumber = cameras.size + 1,
            onAddCamera = onAddCamera,
            onDismiss = { showReolinkUid = false },
        )
    }
    // The status button opens this only once the camera's check has a result.
    issueCamera?.let { camera ->
        validationResults[camera.id]?.let { result ->
            SettingsDialog(
                onDismiss = { issueCamera = null },
                content = CameraIssueDialogContent(
                    partial = result.hasAnyStream,
                    camera = camera,
                    result = result,
                    onDismiss = { issueCamera = null },
                    onRepair = {
                        issueCamera = null
                        editCamera = camera to true
                    },
                ),
            )
        }
    }
    // The repair flag only picks the failure text. onSave ignores onUpdateCamera's Boolean and
    // always closes the dialog.
    editCamera?.let { (camera, repair) ->
        EditCameraDialog(
            camera = camera,
            validationFailed = stringResource(
                if (repair) R.string.camera_repair_failed else R.string.camera_credentials_invalid,
            ),
            validator = cameraValidator,
            onSave = { updated ->
                onUpdateCamera(updated)
                editCamera = null
            },
            onDismiss = { editCamera = null },
        )
    }
    // Focus starts on Cancel, so confirming the deletion needs a deliberate move first.
    deleteCamera?.let { camera ->
        val cancelFocus = remember { FocusRequester() }
        SettingsDialog(onDismiss = { deleteCamera = null }, initialFocus = cancelFocus) {
            with(
                DeleteCameraDialogContent(
                    camera = camera,
                    onDismiss = { deleteCamera = null },
                    onConfirm = {
                        onRemoveCamera(camera.id)
                        deleteCamera = null
                    },
                    initialFocus = cancelFocus,
                ),
            ) { Content() }
        }
    }
    // Confirming calls onRemoveAllConnectedCameras and closes the dialog whatever the callback
    // returns.
    if (showDeleteAll) {
        val cancelFocus = remember { FocusRequester() }
        SettingsDialog(onDismiss = { showDeleteAll = false }, initialFocus = cancelFocus) {
            with(
                DeleteAllCamerasDialogContent(
                    onDismiss = { showDeleteAll = false },
                    onConfirm = {
                        onRemoveAllConnectedCameras()
                        showDeleteAll = false
                    },
                    cancelFocusRequester = cancelFocus,
                ),
            ) { Content() }
        }
    }
    // The current position is the 1-based index in the list; for example, the camera at index 2 is
    // shown as position 3. The dialog closes before the move, and focusAfterMove is set only when
    // onMoveCamera returns true.
    moveCamera?.let { camera ->
        MoveCameraDialog(
            camera = camera,
            currentPosition = cameras.indexOfFirst { it.id == camera.id } + 1,
            cameraCount = cameras.size,
            onMove = { position ->
                moveCamera = null
                if (onMoveCamera(camera.id, position)) focusAfterMove = camera.id
            },
            onDismiss = { moveCamera = null },
        )
    }
}

/** Licence state, trial time left and the device id the licence is bound to. */
@Composable
private fun SettingsLicenseBlock(snapshot: LicenseSnapshot) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The heading is chosen from the three licence modes, one text each.
        Text(
            text = stringResource(
                when (snapshot.mode) {
                    LicenseMode.TRIAL_ACTIVE -> R.string.drawer_license_trial_full
                    LicenseMode.TRIAL_EXPIRED -> R.string.drawer_license_trial_restricted
                    LicenseMode.FULL -> R.string.license_full_version_purchased
                },
            ),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // In full mode the detail line appears only when payUntil is present and not blank;
        // otherwise detail is null and no line is shown.
        val detail = when (snapshot.mode) {
            LicenseMode.TRIAL_ACTIVE -> stringResource(
                R.string.license_trial_remaining,
                trialRemainingText(snapshot.remainingTrialMillis),
            )
            LicenseMode.TRIAL_EXPIRED -> stringResource(R.string.license_trial_restricted_message)
            LicenseMode.FULL -> snapshot.payUntil?.takeIf { it.isNotBlank() }?.let {
                stringResource(R.string.license_valid_until, it)
            }
        }
        detail?.let {
            Text(text = it, color = Color(0xFFD2D5DA), style = MaterialTheme.typography.bodyMedium)
        }
        // The device id is always shown, whatever the mode.
        Text(
            text = stringResource(R.string.license_device_id) + ": " + snapshot.appId,
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Whole days while at least one is left, then hours (at least one). */
@Composable
private fun trialRemainingText(remainingMillis: Long): String {
    // toDays truncates. For example, 1.9 days becomes 1 and uses the singular text, while 23 hours
    // 59 minutes becomes 0 and falls through to hours.
    val days = TimeUnit.MILLISECONDS.toDays(remainingMillis).toInt()
    if (days >= 1) {
        return stringResource(
            if (days == 1) R.string.license_trial_day_singular else R.string.license_trial_day_plural,
            days,
        )
    }
    // Hours also truncate, and coerceAtLeast(1) keeps the count from showing 0. For example, 30
    // minutes, or a negative remainder, both show 1 hour in the singular.
    val hours = TimeUnit.MILLISECONDS.toHours(remainingMillis).toInt().coerceAtLeast(1)
    return stringResource(
        if (hours == 1) R.string.license_trial_hour_singular else R.string.license_trial_hour_plural,
        hours,
    )
}

/** One camera: position and name, address, stream status and its actions. */
@Composable
private fun SettingsCameraRow(
    position: Int,
    camera: ConnectedCamera,
    result: CameraValidationResult?,
    overLimit: Boolean,
    focusRequesters: CameraRowFocusRequesters,
    onShowIssue: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    onToggleShowName: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF454A52), RoundedCornerShape(10.dp))
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.camera_tile_position, position, camera.name),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = if (camera.connectionType == CameraConnectionType.REOLINK_UID) {
                        stringResource(R.string.camera_connection_reolink_uid) + ": " + camera.reolinkUid
                    } else {
                        stringResource(R.string.camera_endpoint_format, camera.ipAddress, camera.port)
                    },
                    color = Color(0xFFB7BBC2),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Rows past the restricted-mode limit stay listed and editable; only this note
                // marks them.
                if (overLimit) {
                    Text(
                        text = stringResource(R.string.camera_restricted_disabled),
                        color = Color(0xFFB7BBC2),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A camera with a missing stream opens its problem dialog from here.
            FocusedTextButton(
                text = stringResource(
                    when {
                        // The when is checked in this order: null is still checking, then online,
                        // then partial when at least one stream works, else offline.
                        result == null -> R.string.camera_streams_checking
                        result.isFullyAvailable -> R.string.camera_status_online
                        result.hasAnyStream -> R.string.camera_status_partial
                        else -> R.string.camera_status_offline
                    },
                ),
                onClick = onShowIssue,
                enabled = result != null && !result.isFullyAvailable,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The edit, delete and move buttons take the row's own requesters; after a successful
            // move, the Move button is the one refocused.
            FocusedTextButton(
                text = stringResource(R.string.camera_edit_action),
                onClick = onEdit,
                focusRequester = focusRequesters.edit,
            )
            FocusedTextButton(
                text = stringResource(R.string.camera_delete_action),
                onClick = onDelete,
                focusRequester = focusRequesters.delete,
            )
            FocusedTextButton(
                text = stringResource(R.string.camera_move_action),
                onClick = onMove,
                focusRequester = focusRequesters.move,
            )
            // A check mark in front of the label shows that the name is currently displayed in the
            // views.
            val showName = stringResource(R.string.camera_show_name_in_views)
            FocusedTextButton(
                text = if (camera.showNameInViews) "✓  $showName" else showName,
                onClick = onToggleShowName,
            )
        }
    }
}

/** A titled message with one OK button. */
@Composable
private fun SettingsMessageDialog(title: String, message: String, onDismiss: () -> Unit) {
    // Focus starts on OK, which is the dialog's only button.
    val okFocus = remember { FocusRequester() }
    SettingsDialog(onDismiss = onDismiss, initialFocus = okFocus) {
        Text(text = title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        Text(
            text = message,
            modifier = Modifier.padding(top = 14.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyLarge,
        )
        FocusedTextButton(
            text = stringResource(R.string.action_ok),
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp),
            focusRequester = okFocus,
        )
    }
}

/** Starts the chosen settings activity; a refusal is reported. */
private fun launchSettingsChoice(context: Context, choice: SettingsAppChoice) {
    // Builds an explicit intent from the stored action, package and activity name. Any exception
    // from startActivity is turned into a long Toast.
    runCatching {
        context.startActivity(Intent(choice.intentAction).setClassName(choice.packageName, choice.activityName))
    }.onFailure {
        Toast.makeText(context, R.string.settings_open_app_failed, Toast.LENGTH_LONG).show()
    }
}
