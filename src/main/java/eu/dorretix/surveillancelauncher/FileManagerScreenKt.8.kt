package eu.dorretix.surveillancelauncher

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import java.io.File

/**
 * Deletion happens only through onConfirm; back, outside tap and cancel all call onDismiss.
 */
@Composable
internal fun FolderDeleteDialog(
    folder: File,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelFocusRequester = remember { FocusRequester() }
    // Start with focus on the cancel button.
    LaunchedEffect(folder.absolutePath) {
        // Keyed on the folder path, so showing the dialog for another folder moves focus back to
        // cancel, and a plain select press then cancels rather than deletes.
        cancelFocusRequester.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(stringResource(R.string.file_manager_delete_now), onConfirm)
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = { Text(stringResource(R.string.file_manager_folder_delete_title)) },
        text = {
            Text(stringResource(R.string.file_manager_folder_delete_message, folder.name))
        },
    )
}

@Composable
internal fun BatchDeleteDialog(
    count: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelFocusRequester = remember { FocusRequester() }
    // Start with focus on the cancel button.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once while the dialog stays shown, so a new count does not
        // refocus cancel.
        cancelFocusRequester.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(stringResource(R.string.file_manager_action_delete), onConfirm)
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = { Text(stringResource(R.string.file_manager_selection_delete_title)) },
        text = {
            Text(stringResource(R.string.file_manager_selection_delete_message, count))
        },
    )
}
