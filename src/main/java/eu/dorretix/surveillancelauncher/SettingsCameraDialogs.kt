/*
 * Builds the camera settings dialogs: manual setup, single-IP search, network scan, edit and move,
 * plus the stream profile picker. Each dialog renders through SettingsDialog, which puts content
 * in a scrolling dark card and can focus one element once shown. Form state is kept in remembered
 * MutableState holders owned by each dialog and passed down to content builders or background
 * work, which write results back into them. A second dialog, such as the profile picker or the
 * credentials dialog, is composed after its parent so it appears above it. Its visibility is
 * driven by a flag or a nullable state that its callbacks clear.
 */
package eu.dorretix.surveillancelauncher

import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * A settings dialog: the dark card with its content in a scrolling column, so long forms stay
 * reachable on a TV screen. initialFocus, when given, takes focus once the dialog is shown.
 */
@Composable
internal fun SettingsDialog(
    onDismiss: () -> Unit,
    initialFocus: FocusRequester? = null,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismiss requests, such as back or an outside tap, go straight to the caller's onDismiss, so
    // each caller decides what closing means.
    Dialog(onDismissRequest = onDismiss) {
        DialogSurface {
            // The scroll state comes from the caller so a dialog can drive the scroll itself;
            // IpCameraSearchDialog does this to bring search results into view.
            Column(modifier = Modifier.verticalScroll(scrollState), content = content)
        }
        // The effect is only added when a requester is given, so dialogs that do not need initial
        // focus pay nothing for it.
        if (initialFocus != null) {
            // Keyed on Unit, focus is requested once when the dialog enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                // Yielding first gives the dialog content a chance to compose and attach the
                // requester before focus is asked for.
                yield()
                // requestFocus throws when the requester is not attached to any focusable node;
                // runCatching drops that, leaving focus wherever the platform puts it instead of
                // crashing the dialog.
                runCatching { initialFocus.requestFocus() }
            }
        }
    }
}

/** The stream profile list over another dialog. */
@Composable
internal fun CameraStreamProfilePickerDialog(
    profiles: List<CameraStreamProfile>,
    onSelect: (CameraStreamProfile) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recompositions and is the one the content attaches
    // to its first row.
    val firstProfileFocus = remember { FocusRequester() }
    // With an empty list no row exists to attach the requester to, so no initial focus is passed
    // in that case.
    SettingsDialog(onDismiss = onDismiss, initialFocus = firstProfileFocus.takeIf { profiles.isNotEmpty() }) {
        // The content object is built from the same requester that SettingsDialog focuses, so the
        // two must stay the same instance.
        with(CameraStreamProfilePickerContent(onDismiss, profiles, onSelect, firstProfileFocus)) { Content() }
    }
}

/** Manual setup: a direct RTSP URL, or IP, port and a model profile. Stays open to add more. */
@Composable
internal fun ManualCameraDialog(
    cameras: List<ConnectedCamera>,
    profiles: List<CameraStreamProfile>,
    onAddCamera: (ConnectedCamera) -> Boolean,
    validator: CameraStreamValidator,
    onDismiss: () -> Unit,
) {
    // The context and scope are captured here because the content needs them for string lookups
    // and for launching checks outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val initialFocus = remember { FocusRequester() }
    // All form fields live here rather than in the content so they keep their values while the
    // profile picker dialog is open on top.
    val directUrl = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val ipAddress = remember { mutableStateOf("") }
    // The form starts with 554, the standard RTSP port, so the port field is prefilled.
    val port = remember { mutableStateOf("554") }
    val selectedProfile = remember { mutableStateOf<CameraStreamProfile?>(null) }
    val showProfilePicker = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Derived on every recomposition from the current URL text, so clearing the URL field switches
    // the form back to IP mode.
    val hasDirectUrl = directUrl.value.isNotBlank()
    SettingsDialog(onDismiss = onDismiss, initialFocus = initialFocus) {
        ManualCameraDialogContent(
            initialFocus = initialFocus,
            profiles = profiles,
            formComplete = hasDirectUrl || ipAddress.value.isNotBlank(),
            onDismiss = onDismiss,
            directUrlDelegate = directUrl,
            errorMessageDelegate = errorMessage,
            ipAddressDelegate = ipAddress,
            portDelegate = port,
            selectedProfileDelegate = selectedProfile,
            showProfilePickerDelegate = showProfilePicker,
            usernameDelegate = username,
            passwordDelegate = password,
            checkingDelegate = checking,
            hasDirectUrl = hasDirectUrl,
            invalidUrl = stringResource(R.string.camera_error_invalid_url),
            scope = scope,
            invalidAddress = stringResource(R.string.camera_error_invalid_ip),
            invalidPort = stringResource(R.string.camera_error_invalid_port),
            profileListEmpty = stringResource(R.string.camera_profile_list_empty),
            profileRequired = stringResource(R.string.camera_profile_required),
            cameraName = stringResource(R.string.camera_default_name, cameras.size + 1),
            context = context,
            onAddCamera = onAddCamera,
            duplicateCamera = stringResource(R.string.camera_error_duplicate),
            validator = validator,
        ).invoke(this)
    }
    // Composed after SettingsDialog so the picker opens as a separate dialog above the form;
    // picking a profile writes into the same selectedProfile state the form reads.
    ProfilePickerWhenShown(showProfilePicker, profiles, selectedProfile)
}

/** IP search: probes one address for its channels and adds the chosen ones. */
@Composable
internal fun IpCameraSearchDialog(
    cameras: List<ConnectedCamera>,
    onAddCamera: (ConnectedCamera) -> Boolean,
    validator: CameraStreamValidator,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val ipFocus = remember { FocusRequester() }
    // Delegated state so the text field and the click handler read the latest typed address
    // directly.
    var ipAddress by remember { mutableStateOf("") }
    // This holds the address that was actually searched, and saved cameras use it, so editing the
    // field after a search does not change where the found channels point.
    var searchedIp by remember { mutableStateOf("") }
    // Off at first, so the login fields stay hidden; the flag is handed to searchIpCameras
    // together with username and password.
    val showCredentials = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val messageIsError = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val selections = remember { mutableStateOf<List<IpCameraSelection>>(emptyList()) }
    // Only what lies in the window takes focus (visibleFocusTarget): once the found channels are
    // laid out, the login field lets the focus go (it would keep itself in view), the dialog
    // scrolls down to them and Add selected takes the focus.
    val focusManager = LocalFocusManager.current
    val dialogScroll = rememberScrollState()
    val addFocus = remember { FocusRequester() }
    // Keyed on whether the list is non-empty, so checking or renaming channels, which replaces the
    // list, does not rerun this; it fires when results first appear after a search.
    LaunchedEffect(selections.value.isNotEmpty()) {
        if (selections.value.isNotEmpty()) {
            // Waiting one frame lets the result list lay out, so maxValue below includes its
            // height.
            withFrameNanos { }
            // Clearing focus first stops the focused login or IP field from pulling the scroll
            // back to itself.
            focusManager.clearFocus()
            // This scrolls to the very bottom, where the results and the dialog buttons are.
            dialogScroll.scrollTo(dialogScroll.maxValue)
            // A second frame lets the scroll settle so Add selected is inside the window and can
            // take focus.
            withFrameNanos { }
            // The button may not be attached yet, so a failed request is ignored.
            runCatching { addFocus.requestFocus() }
        }
    }
    SettingsDialog(onDismiss = onDismiss, initialFocus = ipFocus, scrollState = dialogScroll) {
        Text(
            text = stringResource(R.string.camera_ip_search_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.camera_ip_search_description),
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The input is trimmed on every change, so spaces never enter the field. Any shown message
        // is cleared as soon as the user edits.
        CameraTextField(
            value = ipAddress,
            onValueChange = {
                ipAddress = it.trim()
                message.value = null
            },
            label = stringResource(R.string.camera_ip_search_ip_label),
            modifier = Modifier.padding(top = 16.dp),
            focusRequester = ipFocus,
        )
        // The login fields only appear while showCredentials is set; their values persist while
        // hidden.
        if (showCredentials.value) {
            CameraTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = stringResource(R.string.camera_username),
                modifier = Modifier.padding(top = 12.dp),
            )
            CameraTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = stringResource(R.string.camera_password),
                modifier = Modifier.padding(top = 12.dp),
                isPassword = true,
            )
        }
        // The label switches while a search runs, and the button is disabled then, so only one
        // search runs at a time.
        FocusedTextButton(
            text = stringResource(
                if (searching.value) R.string.camera_ip_search_searching_button else R.string.camera_ip_search_button,
            ),
            onClick = {
                val trimmedIp = ipAddress.trim()
                when {
                    // The address is checked first. An invalid IP reports that error even when the
                    // username is also missing.
                    !validator.isValidIpv4Address(trimmedIp) -> {
                        messageIsError.value = true
                        message.value = context.getString(R.string.camera_ip_search_invalid_ip)
                    }
                    // A username is only required once the login fields are visible; the password
                    // may stay empty.
                    showCredentials.value && username.value.isBlank() -> {
                        messageIsError.value = true
                        message.value = context.getString(R.string.camera_ip_search_username_required)
                    }
                    else -> {
                        // The searched address is fixed before launching, so the Add step uses the
                        // address these results belong to.
                        searchedIp = trimmedIp
                        searching.value = true
                        message.value = null
                        // Emptying the results flips the focus effect's key back, so the next
                        // non-empty result scrolls and focuses again.
                        selections.value = emptyList()
                        // rememberCoroutineScope ties the search to this dialog, so it is
                        // cancelled when the dialog leaves composition. The count cameras.size + 1
                        // is the starting number for default names.
                        scope.launch {
                            searchIpCameras(
                                context, validator, trimmedIp, showCredentials, username, password,
                                searching, messageIsError, message, cameras.size + 1, selections,
                            )
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            enabled = !searching.value,
        )
        // The progress row shows only while searching is true, and the search function gets that
        // state.
        if (searching.value) {
            CameraCheckingRow(stringResource(R.string.camera_ip_search_running))
        }
        // The same message slot carries both errors and plain information; messageIsError picks
        // red error text or the grey body style.
        message.value?.let {
            if (messageIsError.value) {
                ErrorText(it)
            } else {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 10.dp),
                    color = Color(0xFFD2D5DA),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Read once so the count, key and item content all use the same list snapshot.
        val items = selections.value
        if (items.isNotEmpty()) {
            Text(
                text = stringResource(R.string.camera_ip_search_results_title),
                modifier = Modifier.padding(top = 16.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // The height cap of 320 dp keeps a long channel list scrolling inside its own box
            // instead of stretching the dialog.
            LazyColumn(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys look like "0:" followed by the channel key. The index prefix keeps keys
                // unique even if two channels report the same channelKey.
                items(
                    count = items.size,
                    key = IpCameraItemKey({ index, selection -> "$index:${selection.candidate.channelKey}" }, items),
                    contentType = IpCameraItemContentType(items),
                ) { index ->
                    IpCameraItemContent(items, selections)(this, index)
                }
            }
        }
        DialogButtons(
            cancelText = stringResource(R.string.action_cancel),
            confirmText = stringResource(R.string.camera_ip_search_add_selected),
            onCancel = onDismiss,
            onConfirm = {
                // The search's credentials go with every chosen channel; a refused camera is
                // already stored.
                val added = selections.value.filter { it.selected }.count { selection ->
                    val candidate = selection.candidate
                    // Each selected channel is offered to onAddCamera, and count counts only the
                    // true returns. A blank edited name falls back to the name the device
                    // supplied. Every channel gets a fresh random id. ONVIF support is inferred
                    // from a non-blank service URL.
                    onAddCamera(
                        ConnectedCamera(
                            id = UUID.randomUUID().toString(),
                            name = selection.name.trim().ifBlank { candidate.suppliedName },
                            ipAddress = searchedIp,
                            port = candidate.rtspPort,
                            username = if (showCredentials.value) username.value.trim() else "",
                            password = if (showCredentials.value) password.value else "",
                            supportsOnvif = candidate.onvifServiceUrl.isNotBlank(),
                            onvifServiceUrl = candidate.onvifServiceUrl,
                            mainStreamUrl = candidate.mainStreamUrl,
                            subStreamUrl = candidate.subStreamUrl,
                            mainStreamAvailable = candidate.mainStreamAvailable,
                            subStreamAvailable = candidate.subStreamAvailable,
                        ),
                    )
                }
                if (added == 0) {
                    // When nothing was added, for example two channels selected and both refused,
                    // the dialog stays open and shows this error.
                    messageIsError.value = true
                    message.value = context.getString(R.string.camera_ip_search_duplicates_only)
                } else {
                    // The plural resource is given the count twice: once to pick the plural form
                    // and once as the format argument, for example "3" for three added cameras.
                    Toast.makeText(
                        context,
                        context.resources.getQuantityString(R.plurals.camera_ip_search_added_count, added, added),
                        Toast.LENGTH_LONG,
                    ).show()
                    // The dialog closes only after at least one camera was added.
                    onDismiss()
                }
            },
            confirmEnabled = !searching.value && selections.value.any { it.selected },
            confirmFocusRequester = addFocus,
        )
    }
}

/** Network scan with its results; devices needing a login or a profile get the credentials dialog. */
@Composable
internal fun CameraScannerDialog(
    cameras: List<ConnectedCamera>,
    profiles: List<CameraStreamProfile>,
    onAddCamera: (ConnectedCamera) -> Boolean,
    validator: CameraStreamValidator,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val closeFocus = remember { FocusRequester() }
    // Starts true because the scan launches as soon as the dialog appears.
    val scanning = remember { mutableStateOf(true) }
    val total = remember { mutableStateOf(0) }
    val completed = remember { mutableStateOf(0) }
    val failed = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<DiscoveredCamera>>(emptyList()) }
    // Endpoint strings key the added, checking and error state, so one device's status does not
    // leak into another's row.
    val addedEndpoints = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkingEndpoints = remember { mutableStateOf<Set<String>>(emptySet()) }
    val endpointErrors = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val credentialsCamera = remember { mutableStateOf<DiscoveredCamera?>(null) }
    // Keyed on Unit, the scan runs once per dialog display and not again on recomposition.
    LaunchedEffect(Unit) {
        runCatching {
            // The application context is used so the scanner does not hold the activity. The
            // callback reports how many hosts were checked out of how many for the progress
            // display.
            CameraNetworkScanner(context.applicationContext).scan { checked, count ->
                completed.value = checked
                total.value = count
            }
        }.onSuccess { results.value = it }.onFailure { failed.value = true }
        // This runs after success and after failure alike, so the progress display always ends.
        scanning.value = false
    }
    // The close button gets initial focus, so the dialog can be left right away during a long
    // scan.
    SettingsDialog(onDismiss = onDismiss, initialFocus = closeFocus) {
        ScannerDialogContent(
            onDismiss = onDismiss,
            closeFocusRequester = closeFocus,
            scanningState = scanning,
            totalState = total,
            completedState = completed,
            failedState = failed,
            resultsState = results,
            cameras = cameras,
            addedEndpointsState = addedEndpoints,
            checkingEndpointsState = checkingEndpoints,
            endpointErrorsState = endpointErrors,
            scope = scope,
            credentialsCameraState = credentialsCamera,
            validator = validator,
            onAddCamera = onAddCamera,
            context = context,
        )
    }
    // While a device is picked for credentials, its dialog is composed after the scanner's, so it
    // stacks above it. Setting the state to null removes it.
    credentialsCamera.value?.let { camera ->
        val showProfilePicker = remember(camera) { mutableStateOf(false) }
        val errorMessage = remember(camera) { mutableStateOf<String?>(null) }
        val username = remember(camera) { mutableStateOf("") }
        val password = remember(camera) { mutableStateOf("") }
        val selectedProfile = remember(camera) { mutableStateOf<CameraStreamProfile?>(null) }
        val checking = remember(camera) { mutableStateOf(false) }
        val initialFocus = remember(camera) { FocusRequester() }
        // Closing only clears the picked device; the scanner dialog and its results stay.
        val dismiss = { credentialsCamera.value = null }
        SettingsDialog(onDismiss = dismiss, initialFocus = initialFocus) {
            RequiredCameraCredentialsDialogContent(
                // Devices without ONVIF cannot name their streams, so a model profile must.
                requiresProfile = !camera.supportsOnvif,
                profiles = profiles,
                showProfilePicker = showProfilePicker,
                errorMessage = errorMessage,
                username = username,
                initialFocus = initialFocus,
                password = password,
                onDismiss = dismiss,
                selectedProfile = selectedProfile,
                checking = checking,
                profileListEmpty = stringResource(R.string.camera_profile_list_empty),
                profileRequired = stringResource(R.string.camera_profile_required),
                required = stringResource(R.string.camera_credentials_required_error),
                scope = scope,
                onValidated = { user, pass, profile, result ->
                    saveDiscoveredCamera(
                        onAddCamera, context, cameras, addedEndpoints, endpointErrors, credentialsCamera,
                        camera, user, pass, profile, result,
                    )
                },
                context = context,
                validator = validator,
                camera = camera,
            )
        }
        // Composed after the credentials dialog so the picker stacks above it.
        ProfilePickerWhenShown(showProfilePicker, profiles, selectedProfile)
    }
}

/** Name, login and main-stream preference of a stored camera, checked before it is saved. */
@Composable
internal fun EditCameraDialog(
    camera: ConnectedCamera,
    validationFailed: String,
    validator: CameraStreamValidator,
    onSave: (ConnectedCamera) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Not keyed on the camera; it only needs to stay the same instance the content attaches.
    val initialFocus = remember { FocusRequester() }
    // Keyed on camera.id, the fields reset to stored values when another camera is edited, but
    // keep typed edits when the same camera is passed again.
    val name = remember(camera.id) { mutableStateOf(camera.name) }
    val username = remember(camera.id) { mutableStateOf(camera.username) }
    val password = remember(camera.id) { mutableStateOf(camera.password) }
    val preferMain = remember(camera.id) { mutableStateOf(camera.preferMainStream) }
    val errorMessage = remember(camera.id) { mutableStateOf<String?>(null) }
    val checking = remember(camera.id) { mutableStateOf(false) }
    SettingsDialog(onDismiss = onDismiss, initialFocus = initialFocus) {
        // The content gets the state holders, not values, so its edits land in the states
        // remembered here.
        EditCameraDialogContent(
            usernameState = username,
            errorMessageState = errorMessage,
            initialFocus = initialFocus,
            passwordState = password,
            camera = camera,
            preferMainState = preferMain,
            onDismiss = onDismiss,
            checkingState = checking,
            scope = scope,
            onSave = onSave,
            validationFailed = validationFailed,
            validator = validator,
            nameState = name,
        )
    }
}

/** Picks a new 1-based position for a camera in the list. */
@Composable
internal fun MoveCameraDialog(
    camera: ConnectedCamera,
    currentPosition: Int,
    cameraCount: Int,
    onMove: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts at the camera's current 1-based position. It is keyed on the id so opening it for
    // another camera starts fresh.
    var position by remember(camera.id) { mutableIntStateOf(currentPosition) }
    // Cancel gets initial focus, so an accidental confirm press cannot move the camera.
    val cancelFocus = remember { FocusRequester() }
    SettingsDialog(onDismiss = onDismiss, initialFocus = cancelFocus) {
        Text(
            text = stringResource(R.string.camera_move_dialog_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = camera.name,
            modifier = Modifier.padding(top = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.camera_move_dialog_message),
            modifier = Modifier.padding(top = 10.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled at position 1, so the value never drops below 1.
            FocusedTextButton(text = "◀", onClick = { position -= 1 }, enabled = position > 1)
            Text(
                text = stringResource(R.string.camera_move_position) + ": $position / $cameraCount",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // Disabled at cameraCount, so the range stays 1 to cameraCount; for 5 cameras starting
            // at 3, the choices run from 1 to 5.
            FocusedTextButton(text = "▶", onClick = { position += 1 }, enabled = position < cameraCount)
        }
        // Confirm is enabled only when the position differs from the current one. onMove receives
        // the new 1-based position and does not close the dialog itself.
        DialogButtons(
            cancelText = stringResource(R.string.action_cancel),
            confirmText = stringResource(R.string.camera_move_confirm_action),
            onCancel = onDismiss,
            onConfirm = { onMove(position) },
            confirmEnabled = position != currentPosition,
            cancelFocusRequester = cancelFocus,
        )
    }
}

/** The profile picker of the manual and credentials dialogs, while showProfilePicker is set. */
@Composable
private fun ProfilePickerWhenShown(
    showProfilePicker: MutableState<Boolean>,
    profiles: List<CameraStreamProfile>,
    selectedProfile: MutableState<CameraStreamProfile?>,
) {
    // Nothing is composed while the flag is false, so the picker holds no state between openings.
    if (showProfilePicker.value) {
        // Picking writes the profile and closes the picker. Dismissing closes it and leaves the
        // earlier selection as it was.
        CameraStreamProfilePickerDialog(
            profiles = profiles,
            onSelect = {
                selectedProfile.value = it
                showProfilePicker.value = false
            },
            onDismiss = { showProfilePicker.value = false },
        )
    }
}
