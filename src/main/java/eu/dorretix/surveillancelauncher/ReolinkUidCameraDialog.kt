/*
 * Holds the state of the Reolink UID dialog, hands it with setters to
 * ReolinkUidCameraDialogContent, and runs ReolinkUidCameraConnector.connect() in a coroutine once
 * the search has started and a preview surface exists. The connector gets the same MutableState
 * objects as the content, so its writes to checking, the result and the saved flag show in the
 * form at once. The connectionStarted flag stops the effect from opening a second connection.
 * Another run happens only after that flag is set back to false; a change of retryGeneration then
 * makes the effect check again even if the surface and search flag are unchanged. Dismissing
 * cancels the running connection before calling onDismiss.
 */
package eu.dorretix.surveillancelauncher

import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Reolink UID dialog of the settings screen: the form, then the preview surface on which
 * ReolinkUidCameraConnector finds, logs in to and checks the camera, saving it on success. The
 * connection starts once the search phase has a surface, and again on every retry.
 */
@Composable
internal fun ReolinkUidCameraDialog(
    cameraNumber: Int,
    onAddCamera: (ConnectedCamera) -> Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uidFocus = remember { FocusRequester() }
    var searchStarted by remember { mutableStateOf(false) }
    // These are kept as MutableState objects rather than delegated vars because the connector
    // receives and writes the objects themselves.
    val uid = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val cameraName = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // The connector writes a plain String; empty stands for no message.
    val resultMessage = remember { mutableStateOf("") }
    val resultIsError = remember { mutableStateOf(false) }
    var connectionStarted by remember { mutableStateOf(false) }
    val cameraSaved = remember { mutableStateOf(false) }
    // Only used as an effect key: bumping it re-runs the effect without any other input changing.
    var retryGeneration by remember { mutableIntStateOf(0) }
    // Stays null until the content reports a surface through onPreviewSurfaceChange; no connection
    // starts before then.
    var previewSurface by remember { mutableStateOf<Surface?>(null) }
    var previewJob by remember { mutableStateOf<Job?>(null) }
    // Cancels the connector's coroutine and drops the reference; the dialog's dismiss path calls
    // it, and the content also receives it.
    val stopPreview = {
        previewJob?.cancel()
        previewJob = null
    }

    LaunchedEffect(searchStarted, previewSurface, retryGeneration) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val surface = previewSurface
        if (!searchStarted || surface == null || connectionStarted) return@LaunchedEffect
        // Set before launching, so a recomposition with a new surface or retry key does not start
        // a parallel connection.
        connectionStarted = true
        // Launched in the composable's remembered scope, not the effect's own, so a later key
        // change does not cancel it; only stopPreview or leaving composition does.
        previewJob = scope.launch {
            ReolinkUidCameraConnector(
                context = context,
                cameraNumber = cameraNumber,
                onAddCamera = onAddCamera,
                onDismiss = onDismiss,
                surface = surface,
                checking = checking,
                resultIsError = resultIsError,
                resultMessage = resultMessage,
                uid = uid,
                username = username,
                password = password,
                cameraName = cameraName,
                cameraSaved = cameraSaved,
                scope = scope,
            ).connect()
        }
    }

    // The dialog's own dismiss stops the preview first; the content receives onDismiss and
    // stopPreview separately.
    SettingsDialog(
        onDismiss = {
            stopPreview()
            onDismiss()
        },
    ) {
        // The result message is mapped between the two forms: an empty string becomes null for the
        // content, and a null from the content is stored as "". The form counts as complete with a
        // UID and user name that are not blank; the password may be empty.
        ReolinkUidCameraDialogContent(
            searchStarted = searchStarted,
            onSearchStartedChange = { searchStarted = it },
            uid = uid.value,
            onUidChange = { uid.value = it },
            username = username.value,
            onUsernameChange = { username.value = it },
            password = password.value,
            onPasswordChange = { password.value = it },
            cameraName = cameraName.value,
            onCameraNameChange = { cameraName.value = it },
            checking = checking.value,
            onCheckingChange = { checking.value = it },
            resultMessage = resultMessage.value.ifEmpty { null },
            onResultMessageChange = { resultMessage.value = it.orEmpty() },
            resultIsError = resultIsError.value,
            onResultIsErrorChange = { resultIsError.value = it },
            connectionStarted = connectionStarted,
            onConnectionStartedChange = { connectionStarted = it },
            cameraSaved = cameraSaved.value,
            onCameraSavedChange = { cameraSaved.value = it },
            retryGeneration = retryGeneration,
            onRetryGenerationChange = { retryGeneration = it },
            previewSurface = previewSurface,
            onPreviewSurfaceChange = { previewSurface = it },
            previewJob = previewJob,
            onPreviewJobChange = { previewJob = it },
            uidFocusRequester = uidFocus,
            formComplete = uid.value.isNotBlank() && username.value.isNotBlank(),
            context = context,
            stopPreview = stopPreview,
            onDismiss = onDismiss,
        )
    }
}
