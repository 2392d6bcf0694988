package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale

// Dialog that lets the user pick a destination folder for a copy or move,
// listing the readable folders under the target.
@Composable
internal fun FileDestinationDialog(
    kind: FileOperationKind,
    target: File,
    storageRoot: File?,
    onDismiss: () -> Unit,
    onDirectoryChanged: (File) -> Unit,
    onConfirm: () -> Unit,
) {
    // The listing is rebuilt only when the path changes. A null from listFiles or a thrown
    // exception gives an empty list. Folders are sorted by lowercased name with Locale.ROOT, so
    // the order does not depend on the device locale.
    val directories =
        remember(target.absolutePath) {
            runCatching {
                target.listFiles()
                    ?.filter { it.isDirectory && it.canRead() }
                    ?.sortedBy { it.name.lowercase(Locale.ROOT) }
                    ?: emptyList()
            }.getOrDefault(emptyList())
        }
    // The same requester goes to the parent button when it is shown, otherwise to the first
    // folder. Only one element holds it.
    val firstFocus = remember { FocusRequester() }
    // Focus is requested again each time the dialog moves to another folder.
    LaunchedEffect(target.absolutePath) {
        firstFocus.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(
                stringResource(
                    if (kind == FileOperationKind.COPY) {
                        R.string.file_manager_copy_here
                    } else {
                        R.string.file_manager_move_here
                    },
                ),
                onConfirm,
            )
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
            )
        },
        title = {
            Text(
                stringResource(
                    if (kind == FileOperationKind.COPY) {
                        R.string.file_manager_copy_destination_title
                    } else {
                        R.string.file_manager_move_destination_title
                    },
                ),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(target.absolutePath, color = Color.LightGray, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The parent must stay under storageRoot by path prefix, and a null root means no
                // limit. With root /storage/emulated/0, going up from /storage/emulated/0/DCIM is
                // allowed, but from the root itself it is not.
                val canGoUp = target.parentFile != null && (storageRoot == null || target.parentFile!!.absolutePath.startsWith(storageRoot.absolutePath))
                if (canGoUp) {
                    FileManagerActionButton(
                        stringResource(R.string.file_manager_destination_parent),
                        { onDirectoryChanged(target.parentFile!!) },
                        Modifier.fillMaxWidth(),
                        firstFocus,
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by absolute path keeps each row stable when the list changes.
                    items(directories, key = { it.absolutePath }) { directory ->
                        FileManagerActionButton(
                            directory.name,
                            { onDirectoryChanged(directory) },
                            Modifier.fillMaxWidth(),
                            if (!canGoUp && directory == directories.first()) firstFocus else null,
                        )
                    }
                }
            }
        },
    )
}
