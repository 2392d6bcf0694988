/*
 * Renders the body of a dialog that asks for camera login details, or for an RTSP stream profile
 * plus login details when requiresProfile is true. All state lives in MutableState holders owned
 * by the caller. Editing a field or opening the profile picker clears errorMessage, and the
 * checking flag controls both the progress row and the confirm button. On confirm the inputs are
 * checked locally first. Only when they pass is cameraValidationBlock launched on the given scope,
 * handed the same state holders and onValidated.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RequiredCameraCredentialsDialogContent(
    requiresProfile: Boolean,
    profiles: List<CameraStreamProfile>,
    showProfilePicker: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    initialFocus: FocusRequester,
    password: MutableState<String>,
    onDismiss: () -> Unit,
    selectedProfile: MutableState<CameraStreamProfile?>,
    checking: MutableState<Boolean>,
    profileListEmpty: String,
    profileRequired: String,
    required: String,
    scope: CoroutineScope,
    onValidated: (String, String, CameraStreamProfile?, CameraValidationResult) -> Unit,
    context: Context,
    validator: CameraStreamValidator,
    camera: DiscoveredCamera
) {
    Text(
        text = stringResource(
            if (requiresProfile) R.string.camera_rtsp_setup_title else R.string.camera_credentials_required_title
        ),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        text = stringResource(
            if (requiresProfile) R.string.camera_rtsp_setup_message else R.string.camera_credentials_required_message
        ),
        modifier = Modifier.padding(top = 12.dp),
        color = Color(0xFFD2D5DA),
        style = MaterialTheme.typography.bodyLarge
    )
    if (requiresProfile) {
        // The selector appears only in profile mode and is disabled when there are no profiles.
        // Keying remember on the state holders keeps the same click lambda across recompositions
        // unless the caller passes different holders.
        CameraProfileSelector(
            selectedProfile = selectedProfile.value,
            enabled = profiles.isNotEmpty(),
            onClick = remember(
                showProfilePicker,
                errorMessage
            ) {
                {
                    showProfilePicker.value = true
                    errorMessage.value = null
                }
            },
            modifier = Modifier.padding(top = 18.dp)
        )
    }
    // Typing clears any shown error, so a stale message does not stay visible after the user
    // corrects the input.
    CameraTextField(
        value = username.value,
        onValueChange = remember(
            username,
            errorMessage
        ) {
            { value: String ->
                username.value = value
                errorMessage.value = null
            }
        },
        label = stringResource(R.string.camera_username),
        modifier = Modifier.padding(top = if (requiresProfile) 12.dp else 18.dp),
        focusRequester = initialFocus,
        singleLine = true
    )
    CameraTextField(
        value = password.value,
        onValueChange = remember(
            password,
            errorMessage
        ) {
            { value: String ->
                password.value = value
                errorMessage.value = null
            }
        },
        label = stringResource(R.string.camera_password),
        modifier = Modifier.padding(top = 12.dp),
        isPassword = true,
        singleLine = true
    )
    // Nothing is drawn while errorMessage is null, which every field edit and picker click sets it
    // back to.
    errorMessage.value?.let { message ->
        ErrorText(message)
    }
    // The progress row is driven by the same flag that disables the confirm button below.
    if (checking.value) {
        CameraCheckingRow()
    }
    // confirmEnabled is false while checking is true, so a second tap cannot launch another
    // validation while one is still running.
    DialogButtons(
        cancelText = stringResource(R.string.action_cancel),
        confirmText = stringResource(R.string.camera_add_button),
        onCancel = onDismiss,
        onConfirm = {
            // Validate the input before checking the stream in the background
            if (requiresProfile && profiles.isEmpty()) {
                // An empty profile list is reported before a missing selection, since no profile
                // could be picked in that case.
                errorMessage.value = profileListEmpty
            } else if (requiresProfile && selectedProfile.value == null) {
                errorMessage.value = profileRequired
            } else if (!requiresProfile && (
                    username.value.isBlank() ||
                        password.value.isBlank()
                    )
            ) {
                // Blank fields are rejected only outside profile mode. For example, with
                // requiresProfile false, username "admin" and password "  " set the required
                // message, while in profile mode the same blank password would be passed on to
                // validation.
                errorMessage.value = required
            } else {
                // Only input that passes every local check reaches this branch, so the background
                // stream check never runs on rejected input.
                scope.launch(
                    block = cameraValidationBlock(
                        onValidated,
                        context,
                        checking,
                        requiresProfile,
                        validator,
                        camera,
                        selectedProfile,
                        username,
                        password,
                        errorMessage
                    )
                )
            }
        },
        confirmEnabled = !checking.value
    )
}
