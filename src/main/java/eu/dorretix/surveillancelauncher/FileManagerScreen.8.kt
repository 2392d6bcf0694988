package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import java.io.File

@Composable
internal fun RenameFileDialog(
    file: File,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on the path, so opening the dialog for another file resets the field to that file's
    // name. Edits for the same file survive recomposition.
    val newName = remember(file.absolutePath) { mutableStateOf(file.name) }
    val focusRequester = remember { FocusRequester() }
    // Focus is requested once per file path, not on every recomposition.
    LaunchedEffect(file.absolutePath) {
        focusRequester.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val trimmed = newName.value.trim()
                if (trimmed.isNotEmpty() && trimmed != file.name) {
                    onConfirm(trimmed)
                }
            }) { Text(stringResource(R.string.file_manager_action_rename)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.file_manager_rename_title)) },
        text = {
            OutlinedTextField(
                value = newName.value,
                // Input containing path separators is ignored.
                onValueChange = { raw ->
                    if (!raw.contains('/') && !raw.contains('\\')) newName.value = raw
                },
                singleLine = true,
                label = { Text(stringResource(R.string.file_manager_rename_name)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
            )
        },
    )
}

@Composable
internal fun DeleteFileDialog(
    file: File,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelFocusRequester = remember { FocusRequester() }
    // Initial focus goes to Cancel rather than Delete, so activating the focused button dismisses
    // instead of deleting.
    LaunchedEffect(file.absolutePath) {
        cancelFocusRequester.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(
                label = stringResource(R.string.file_manager_action_delete),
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
        title = { Text(stringResource(R.string.file_manager_delete_title)) },
        text = { Text(stringResource(R.string.file_manager_delete_message, file.name)) },
    )
}
