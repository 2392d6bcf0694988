/*
 * Renders the body of the dialog that confirms deleting one camera, emitting a title, a message
 * naming that camera and cancel/confirm buttons into the caller's Column. The camera is read only
 * for its name, while onConfirm and onDismiss go unchanged to the buttons.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class DeleteCameraDialogContent(
    private val camera: ConnectedCamera,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val initialFocus: FocusRequester,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.camera_delete_dialog_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        // camera.name fills the format argument of the message string resource.
        Text(
            text = stringResource(R.string.camera_delete_dialog_message, camera.name),
            modifier = Modifier.padding(top = 14.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyLarge,
        )

        // initialFocus is attached to the cancel button rather than the confirm button, so
        // requesting it focuses cancel.
        DialogButtons(
            cancelText = stringResource(R.string.action_cancel),
            confirmText = stringResource(R.string.camera_delete_confirm),
            onCancel = onDismiss,
            onConfirm = onConfirm,
            cancelFocusRequester = initialFocus,
        )
    }
}
