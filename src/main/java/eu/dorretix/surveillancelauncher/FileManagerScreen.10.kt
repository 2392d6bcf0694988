package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun BatchConflictDialog(
    conflictCount: Int,
    onOverwrite: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Focus starts on Cancel so an unintended confirm does not overwrite files. Unit as the key
    // makes the request run once.
    val cancelFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        cancelFocusRequester.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FileManagerActionButton(
                    stringResource(R.string.file_manager_overwrite_confirm),
                    onOverwrite,
                )
                FileManagerActionButton(
                    stringResource(R.string.file_manager_selection_skip),
                    onSkip,
                )
            }
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = { Text(stringResource(R.string.file_manager_selection_conflict_title)) },
        text = {
            Text(stringResource(R.string.file_manager_selection_conflict_message, conflictCount))
        },
    )
}

internal fun performBatchFileOperation(
    sources: List<File>,
    targetDirectory: File,
    kind: FileOperationKind,
    overwrite: Boolean,
): BatchFileOperationResult {
    var failedCount = 0
    // Only successful moves are listed, in source order and without duplicates, so callers drop
    // just the entries that left the source directory.
    val removalPaths = linkedSetOf<String>()
    sources.forEach { source ->
        val target = File(targetDirectory, source.name)
        if (target.exists()) {
            // When not overwriting, a conflicting source is skipped without counting as a failure
            // or being listed for removal.
            if (!overwrite) return@forEach
            val deleted = runCatching { target.deleteRecursively() }.getOrDefault(false)
            if (!deleted) {
                failedCount++
                return@forEach
            }
        }
        val succeeded =
            if (source.isDirectory) {
                performDirectoryOperation(source, target, kind)
            } else {
                // The target was already removed above, so overwrite is off here; a conflict at
                // this point means something else recreated it, and the copy is refused.
                performFileOperation(source, target, kind, overwrite = false)
            }
        if (succeeded) {
            if (kind == FileOperationKind.MOVE) removalPaths += source.absolutePath
        } else {
            failedCount++
        }
    }
    return BatchFileOperationResult(failedCount, removalPaths)
}

private fun performDirectoryOperation(source: File, target: File, kind: FileOperationKind): Boolean {
    // Any exception from the checks or the I/O yields false, which the batch counts as a failure.
    return runCatching {
        if (!source.exists() || !source.isDirectory || !source.canRead()) return@runCatching false
        // A directory is never merged into an existing one; the batch caller clears conflicts
        // first.
        if (target.exists()) return@runCatching false
        val targetParent = target.parentFile
        if (targetParent == null || !targetParent.exists() || !targetParent.isDirectory || !targetParent.canWrite()) {
            return@runCatching false
        }
        when (kind) {
            FileOperationKind.COPY -> source.copyRecursively(target)
            // If the recursive delete fails after a successful copy, the result is false although
            // the copy exists at the target.
            FileOperationKind.MOVE -> source.renameTo(target) || (source.copyRecursively(target) && source.deleteRecursively())
        }
    }.getOrDefault(false)
}

internal fun performFileOperation(
    source: File,
    destination: File,
    kind: FileOperationKind,
    overwrite: Boolean,
): Boolean {
    return runCatching {
        if (!source.exists() || source.isDirectory || !source.canRead()) return@runCatching false
        val targetParent = destination.parentFile
        if (targetParent == null || !targetParent.exists() || !targetParent.isDirectory || !targetParent.canWrite()) {
            return@runCatching false
        }
        if (destination.exists() && (!overwrite || !destination.delete())) return@runCatching false
        when (kind) {
            FileOperationKind.COPY -> {
                source.inputStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
                true
            }
            FileOperationKind.MOVE -> {
                if (source.renameTo(destination)) return@runCatching true
                // Rename failed (e.g. across file systems): copy, then remove the source
                source.inputStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
                if (source.delete()) {
                    true
                } else {
                    // The source could not be deleted, so the copy is removed to avoid leaving the
                    // file in both places.
                    destination.delete()
                    false
                }
            }
        }
    }.getOrDefault(false)
}
