/*
 * Builds the body of the camera edit dialog: an optional name field, username and password fields,
 * a main-stream preference, an error line, a checking indicator and cancel/save buttons. Editing
 * either credential clears the current error. Save launches a coroutine in the caller's scope that
 * raises checkingState, validates a copy of the camera with the edited values, lowers
 * checkingState, and then either hands the updated camera to onSave or puts validationFailed into
 * errorMessageState. The caller owns every MutableState passed in, so their values survive
 * recomposition of this content.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.EditCameraDialogContent(
    usernameState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    initialFocus: FocusRequester,
    passwordState: MutableState<String>,
    camera: ConnectedCamera,
    preferMainState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    checkingState: MutableState<Boolean>,
    scope: CoroutineScope,
    onSave: (ConnectedCamera) -> Unit,
    validationFailed: String,
    validator: CameraStreamValidator,
    nameState: MutableState<String>? = null,
) {
    Text(
        text = stringResource(R.string.camera_credentials_dialog_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier,
    )
    // The name is edited here too; a blank one keeps the stored name.
    nameState?.let { name ->
        CameraTextField(name.value, { name.value = it }, stringResource(R.string.camera_name), Modifier.padding(top = 20.dp))
    }
    // A delegated local reads usernameState.value on each access, so the save coroutine sees the
    // text as it is when Save runs, not when this line was composed.
    val cameraUsername by usernameState
    val stringResource = stringResource(R.string.camera_username)
    val modifier = Modifier.padding(top = 20.dp)
    // Clearing the error on each keystroke hides a stale validation failure as soon as the user
    // changes the value.
    val lambda: (String) -> Unit = { it: String ->
        usernameState.value = it
        errorMessageState.value = null
    }
    CameraTextField(
        cameraUsername, lambda,
        stringResource, modifier,
        focusRequester = initialFocus, singleLine = true
    )
    val cameraPassword by passwordState
    val passwordLabel = stringResource(R.string.camera_password)
    val passwordModifier = Modifier.padding(top = 12.dp)
    val onPasswordChanged: (String) -> Unit = { it: String ->
        passwordState.value = it
        errorMessageState.value = null
    }
    CameraTextField(
        cameraPassword, onPasswordChanged,
        passwordLabel, passwordModifier, isPassword = true, singleLine = true
    )
    // The second argument is whether the camera has a non-blank main stream URL; toggling writes
    // straight back to preferMainState.
    MainstreamPreference(
        preferMainState.value,
        !camera.mainStreamUrl.isBlank(),
        { it: Boolean -> preferMainState.value = it }
    )
    val errorMessage by errorMessageState
    errorMessage?.let { message: String ->
        ErrorText(message)
    }
    val checking by checkingState
    // Shown only while the save coroutine sets checkingState to true.
    if (checking) {
        CameraCheckingRow()
    }
    val cancelButtonText = stringResource(R.string.action_cancel)
    val saveButtonText = stringResource(R.string.camera_save_button)
    // Passed to DialogButtons as the enabled flag, so it is false for as long as a validation is
    // running.
    val enabled = !checking

    DialogButtons(
        cancelButtonText,
        saveButtonText,
        onDismiss,
        {
            // Validate the edited credentials before saving the camera
            scope.launch {
                checkingState.value = true
                // Name example: a field holding "  Gate " gives "Gate", while one holding "   "
                // trims to blank, becomes null and falls back to camera.name, as it also does when
                // nameState is null.
                val updatedCamera = camera.copy(
                    name = nameState?.value?.trim()?.ifBlank { null } ?: camera.name,
                    username = cameraUsername,
                    password = cameraPassword,
                    preferMainStream = preferMainState.value
                )
                // Any thrown error becomes a result with problem CAMERA_UNREACHABLE, so the
                // coroutine still reaches the reset of checkingState below.
                val cameraValidationResult = try {
                    validator.validate(updatedCamera)
                } catch (th: Throwable) {
                    CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE)
                }
                // The reset comes before the branch, so the indicator hides and the buttons
                // re-enable on both success and failure.
                checkingState.value = false
                if (cameraValidationResult.hasAnyStream) {
                    // onSave receives the camera as adjusted by the validation result's update,
                    // not the raw edited copy.
                    onSave(cameraValidationResult.update(updatedCamera))
                } else {
                    errorMessageState.value = validationFailed
                }
            }
        },
        enabled
    )
}
