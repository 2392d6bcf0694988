/*
 * Renders the body of the confirmation dialog for deleting all cameras into the caller's Column: a
 * title, an explanatory message and a cancel/confirm button pair. Content passes the constructor's
 * callbacks straight to DialogButtons, so confirming runs onConfirm and cancelling runs onDismiss.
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

internal class DeleteAllCamerasDialogContent(
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val cancelFocusRequester: FocusRequester,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.camera_delete_all_dialog_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.camera_delete_all_dialog_message),
            modifier = Modifier.padding(top = 14.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyLarge,
        )
        // cancelFocusRequester is given to the cancel button rather than the confirm button, so
        // requesting it focuses cancel.
        DialogButtons(
            cancelText = stringResource(R.string.action_cancel),
            confirmText = stringResource(R.string.camera_delete_all_confirm),
            onCancel = onDismiss,
            onConfirm = onConfirm,
            cancelFocusRequester = cancelFocusRequester,
        )
    }
}
