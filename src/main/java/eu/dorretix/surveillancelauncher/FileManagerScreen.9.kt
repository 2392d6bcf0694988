package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun OverwriteFileDialog(
    destinationFile: File,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Initial focus goes to Cancel rather than Overwrite, so an unconsidered select press
    // dismisses the dialog instead of replacing the existing file.
    val cancelFocusRequester = remember { FocusRequester() }
    // Keyed on the path, so focus is requested again only when a different destination is shown,
    // not on every recomposition.
    LaunchedEffect(destinationFile.absolutePath) {
        cancelFocusRequester.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(
                label = stringResource(R.string.file_manager_overwrite_confirm),
                onClick = onConfirm,
            )
        },
        dismissButton = {
            FileManagerActionButton(
                label = stringResource(R.string.action_cancel),
                onClick = onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = {
            Text(text = stringResource(R.string.file_manager_overwrite_title))
        },
        text = {
            Text(
                text = stringResource(
                    R.string.file_manager_overwrite_message,
                    destinationFile.name,
                )
            )
        },
    )
}

@Composable
internal fun FileMarkMenuDialog(
    file: File,
    onMark: () -> Unit,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onMove: (() -> Unit)? = null,
) {
    // Focus starts on the mark action, the one button that is always present.
    val requester = remember { FocusRequester() }
    LaunchedEffect(file.absolutePath) {
        requester.requestFocus()
    }

    // The confirm and dismiss slots are left empty and all actions sit in the text column. A file
    // with a blank name, such as the root "/", shows its absolute path as the title instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {},
        title = {
            val displayName = file.name.ifBlank { file.absolutePath }
            Text(
                text = displayName,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FileManagerActionButton(
                    label = stringResource(R.string.file_manager_action_mark_files),
                    onClick = onMark,
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = requester,
                )
                // Delete and Move appear only when the caller passes a handler; null hides the
                // button.
                if (onDelete != null) {
                    FileManagerActionButton(
                        label = stringResource(R.string.file_manager_action_delete),
                        onClick = onDelete,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (onMove != null) {
                    FileManagerActionButton(
                        label = stringResource(R.string.file_manager_action_move),
                        onClick = onMove,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                FileManagerActionButton(
                    label = stringResource(R.string.action_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
