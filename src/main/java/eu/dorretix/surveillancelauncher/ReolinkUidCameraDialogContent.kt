/*
 * Renders the Reolink UID dialog as a stateless composable: every value it shows comes in as a
 * parameter with a matching change callback, so the caller owns all state and reacts to it. While
 * searchStarted is false it shows a form for UID, credentials and an optional name, and the find
 * button switches to the second stage. The second stage hosts a SurfaceView whose surface is
 * passed up through onPreviewSurfaceChange. Below it sits a progress line or result message, plus
 * retry and change-input buttons after an error. Each button action that goes ahead calls
 * stopPreview before changing any flags, and Cancel stays visible in both stages.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Job

/**
 * Content composable for the Reolink UID add/check dialog.
 */
@Composable
internal fun ColumnScope.ReolinkUidCameraDialogContent(
    searchStarted: Boolean,
    onSearchStartedChange: (Boolean) -> Unit,
    uid: String,
    onUidChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    cameraName: String,
    onCameraNameChange: (String) -> Unit,
    checking: Boolean,
    onCheckingChange: (Boolean) -> Unit,
    resultMessage: String?,
    onResultMessageChange: (String?) -> Unit,
    resultIsError: Boolean,
    onResultIsErrorChange: (Boolean) -> Unit,
    connectionStarted: Boolean,
    onConnectionStartedChange: (Boolean) -> Unit,
    cameraSaved: Boolean,
    onCameraSavedChange: (Boolean) -> Unit,
    retryGeneration: Int,
    onRetryGenerationChange: (Int) -> Unit,
    previewSurface: Surface?,
    onPreviewSurfaceChange: (Surface?) -> Unit,
    previewJob: Job?,
    onPreviewJobChange: (Job?) -> Unit,
    uidFocusRequester: FocusRequester,
    formComplete: Boolean,
    context: Context,
    stopPreview: () -> Unit,
    onDismiss: () -> Unit
) {
    Text(
        text = stringResource(R.string.camera_reolink_uid_dialog_title),
        style = MaterialTheme.typography.headlineSmall,
        color = Color.White
    )

    // searchStarted picks the stage. Only the find button sets it to true, and only the
    // change-input button sets it back to false.
    if (!searchStarted) {
        // The UID is trimmed and uppercased on every keystroke, so " ab12 " is stored as "AB12".
        // Every field edit also clears resultMessage, so no stale status survives a changed input.
        CameraTextField(
            value = uid,
            onValueChange = {
                onUidChange(it.trim().uppercase())
                onResultMessageChange(null)
            },
            label = stringResource(R.string.camera_reolink_uid),
            modifier = Modifier.padding(top = 20.dp),
            focusRequester = uidFocusRequester,
            requestFocusOnMount = true
        )
        CameraTextField(
            value = username,
            onValueChange = {
                onUsernameChange(it)
                onResultMessageChange(null)
            },
            label = stringResource(R.string.camera_username),
            modifier = Modifier.padding(top = 12.dp)
        )
        // The isPassword flag is the only thing that sets this field apart from the others.
        CameraTextField(
            value = password,
            onValueChange = {
                onPasswordChange(it)
                onResultMessageChange(null)
            },
            label = stringResource(R.string.camera_password),
            isPassword = true,
            modifier = Modifier.padding(top = 12.dp)
        )
        CameraTextField(
            value = cameraName,
            onValueChange = {
                onCameraNameChange(it)
                onResultMessageChange(null)
            },
            label = stringResource(R.string.camera_name_optional),
            modifier = Modifier.padding(top = 12.dp)
        )

        // The early return repeats the enabled condition, so a click is ignored while the form is
        // incomplete or a check is running. The preview is stopped and the surface cleared before
        // anything else. Then the searching message and checking=true are set before
        // searchStarted, so the second stage opens with the spinner and that text already in
        // place.
        FocusedTextButton(
            text = stringResource(R.string.camera_reolink_find_add_action),
            onClick = {
                if (!formComplete || checking) return@FocusedTextButton
                stopPreview()
                onPreviewSurfaceChange(null)
                onConnectionStartedChange(false)
                onResultIsErrorChange(false)
                onResultMessageChange(context.getString(R.string.camera_reolink_status_searching))
                onCheckingChange(true)
                onSearchStartedChange(true)
            },
            enabled = formComplete && !checking,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
        )
    } else {
        // The padding comes before the background, so the top 16dp stays transparent. The black
        // area is therefore 260 - 16 = 244dp high.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .padding(top = 16.dp)
                .background(Color.Black)
        ) {
            // The factory runs once when the view is created. There is no update block, so
            // recomposition never reconfigures the SurfaceView.
            AndroidView(
                factory = { viewContext ->
                    SurfaceView(viewContext).apply {
                        // The callback keeps the caller's previewSurface in step with the
                        // SurfaceView's lifecycle. A surface is reported only between creation and
                        // destruction.
                        holder.addCallback(object : SurfaceHolder.Callback {
                            override fun surfaceCreated(holder: SurfaceHolder) {
                                onPreviewSurfaceChange(holder.surface)
                            }

                            // On a format or size change the same holder surface is reported
                            // again, so the caller sees a fresh change event.
                            override fun surfaceChanged(
                                holder: SurfaceHolder,
                                format: Int,
                                width: Int,
                                height: Int
                            ) {
                                onPreviewSurfaceChange(holder.surface)
                            }

                            // Reporting null means the caller no longer holds a surface that has
                            // been destroyed.
                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                onPreviewSurfaceChange(null)
                            }
                        })
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // While checking, the spinner shows resultMessage when one is set, otherwise a generic
        // checking text. No retry buttons appear in this state.
        if (checking) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
                Text(
                    text = resultMessage ?: stringResource(R.string.camera_reolink_connection_checking),
                    modifier = Modifier.padding(start = 12.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else if (resultMessage != null) {
            // A finished result is shown in the error colour or the primary colour, depending on
            // resultIsError.
            Text(
                text = resultMessage,
                modifier = Modifier.padding(top = 16.dp),
                color = if (resultIsError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Retry and change-input appear only after a failed check has ended.
        if (!checking && resultIsError) {
            // Retry keeps the inputs and the second stage and bumps retryGeneration, for example
            // from 2 to 3, so the caller can tell this attempt apart from the last one. It does
            // not clear previewSurface, because the SurfaceView stays in composition.
            FocusedTextButton(
                text = stringResource(R.string.action_retry),
                onClick = {
                    stopPreview()
                    onConnectionStartedChange(false)
                    onCameraSavedChange(false)
                    onResultIsErrorChange(false)
                    onResultMessageChange(context.getString(R.string.camera_reolink_status_searching))
                    onCheckingChange(true)
                    onRetryGenerationChange(retryGeneration + 1)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            )

            // This returns to the form but keeps uid, username, password and name as entered. It
            // clears previewSurface because the SurfaceView leaves composition.
            FocusedTextButton(
                text = stringResource(R.string.camera_change_input),
                onClick = {
                    stopPreview()
                    onSearchStartedChange(false)
                    onCheckingChange(false)
                    onResultMessageChange(null)
                    onResultIsErrorChange(false)
                    onConnectionStartedChange(false)
                    onCameraSavedChange(false)
                    onPreviewSurfaceChange(null)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            )
        }
    }

    // Cancel is disabled while checking, so this button cannot dismiss the dialog mid-check. When
    // clicked, it stops the preview before onDismiss.
    FocusedTextButton(
        text = stringResource(R.string.action_cancel),
        onClick = {
            stopPreview()
            onDismiss()
        },
        enabled = !checking,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
    )
}
