package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.pm.ResolveInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

private fun readFocusIndex(
    state: androidx.compose.runtime.MutableIntState
): Int = state.intValue

private fun readColumnCount(
    state: androidx.compose.runtime.MutableIntState
): Int = state.intValue

private fun readFileOpenError(
    state: androidx.compose.runtime.MutableState<String?>
): String? = state.value

private fun readTextOpenChoice(
    state: androidx.compose.runtime.MutableState<TextOpenChoiceRequest?>
): TextOpenChoiceRequest? = state.value

private fun readPendingMediaOpen(
    state: androidx.compose.runtime.MutableState<PendingMediaOpen?>
): PendingMediaOpen? = state.value

private fun readInternalImageRequest(
    state: androidx.compose.runtime.MutableState<PendingMediaOpen?>
): PendingMediaOpen? = state.value

private fun readSelectedFile(
    state: androidx.compose.runtime.MutableState<File?>
): File? = state.value

private fun readRenameTarget(
    state: androidx.compose.runtime.MutableState<File?>
): File? = state.value

private fun readDeleteTarget(
    state: androidx.compose.runtime.MutableState<File?>
): File? = state.value

private fun readFileOperation(
    state: androidx.compose.runtime.MutableState<FileOperationRequest?>
): FileOperationRequest? = state.value

private fun readOverwriteRequest(
    state: androidx.compose.runtime.MutableState<FileOverwriteRequest?>
): FileOverwriteRequest? = state.value

private fun readScrollIndex(
    state: androidx.compose.runtime.MutableIntState
): Int = state.intValue

private fun readTargetFile(
    state: androidx.compose.runtime.MutableState<File?>
): File? = state.value

private fun readShowHidden(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun setShowHidden(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readSelectedPaths(
    state: androidx.compose.runtime.MutableState<Set<String>>
): Set<String> = state.value

private fun readSearchQuery(
    state: androidx.compose.runtime.MutableState<String?>
): String? = state.value

private fun readBusy(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun setBusy(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readBatchFiles(
    state: androidx.compose.runtime.MutableState<List<File>>
): List<File> = state.value

private fun readBatchSource(
    state: androidx.compose.runtime.MutableState<File?>
): File? = state.value

private fun readBatchOperation(
    state: androidx.compose.runtime.MutableState<BatchFileOperationRequest?>
): BatchFileOperationRequest? = state.value

private fun readBatchConflict(
    state: androidx.compose.runtime.MutableState<BatchConflictRequest?>
): BatchConflictRequest? = state.value

private fun readViewMode(
    state: androidx.compose.runtime.MutableState<FileManagerViewMode>
): FileManagerViewMode = state.value

private fun readLastPath(
    state: androidx.compose.runtime.MutableState<String?>
): String? = state.value

private fun readCurrentDirectory(state: MutableState<File?>): File? {
    return state.value
}

private fun readEntries(state: MutableState<List<FileManagerEntry>>): List<FileManagerEntry> {
    return state.value
}

private fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReturnFocusPath(state: MutableState<String?>): String? {
    return state.value
}

private fun readPendingScrollPath(state: MutableState<String?>): String? {
    return state.value
}

private fun onFileEntryClick(
    context: Context,
    readEntries: () -> List<FileManagerEntry>,
    setPendingMediaOpen: (PendingMediaOpen?) -> Unit,
    setFileOpenError: (String?) -> Unit,
    openTextFile: (String, String) -> Unit,
    readCurrentDirectory: () -> File?,
    setTextOpenChoice: (TextOpenChoiceRequest?) -> Unit,
    requestInstallPermission: () -> Unit,
    file: File
) {
    // Only files reach this function, so the visual is always resolved with isDirectory = false.
    when (fileManagerVisual(file, isDirectory = false)) {
        FileManagerEntryVisual.IMAGE -> {
            val images = mutableListOf<FileManagerEntry>()
            readEntries().forEach { entry ->
                val isImage = !entry.isDirectory &&
                    fileManagerVisual(
                        file = entry.file,
                        isDirectory = false
                    ) == FileManagerEntryVisual.IMAGE
                if (isImage) {
                    images.add(entry)
                }
            }
            val files = images.map(FileManagerEntry::file)

            // The playlist holds only the image files from the current entries, in entry order.
            // For example, entries [dir, a.jpg, b.txt, c.png] with c.png clicked give [a.jpg,
            // c.png] and index 1. If the clicked file is not among the entries, indexOfFirst
            // returns -1 and the index is clamped to 0.
            setPendingMediaOpen(
                PendingMediaOpen(
                    file,
                    files,
                    files
                        .indexOfFirst { it.absolutePath == file.absolutePath }
                        .coerceAtLeast(0),
                    false,
                    findExternalMediaApps(context, file)
                )
            )
        }

        FileManagerEntryVisual.VIDEO -> {
            val videos = mutableListOf<FileManagerEntry>()
            readEntries().forEach { entry ->
                val isVideo = !entry.isDirectory &&
                    fileManagerVisual(
                        file = entry.file,
                        isDirectory = false
                    ) == FileManagerEntryVisual.VIDEO
                if (isVideo) {
                    videos.add(entry)
                }
            }
            val files = videos.map(FileManagerEntry::file)

            // This builds the playlist the same way as the image branch, but keeps only video
            // files.
            setPendingMediaOpen(
                PendingMediaOpen(
                    file,
                    files,
                    files
                        .indexOfFirst { it.absolutePath == file.absolutePath }
                        .coerceAtLeast(0),
                    true,
                    findExternalMediaApps(context, file)
                )
            )
        }

        else -> {
            // Every type other than image or video goes through openFileFromManager. A text file
            // may come back through onOpenTextChoice with the apps that can also open it.
            openFileFromManager(
                context = context,
                file = file,
                onNoHandler = {
                    setFileOpenError(
                        context.getString(R.string.file_manager_cannot_open_file)
                    )
                },
                onOpenTextChoice = { externalApps ->
                    onExternalAppsResolved(
                        context,
                        openTextFile,
                        file,
                        readCurrentDirectory,
                        setFileOpenError,
                        setTextOpenChoice,
                        externalApps
                    )
                },
                onInstallPermissionRequired = {
                    requestInstallPermission()
                }
            )
        }
    }
}

private fun onExternalAppsResolved(
    context: Context,
    openTextFile: (String, String) -> Unit,
    file: File,
    readCurrentDirectory: () -> File?,
    setFileOpenError: (String?) -> Unit,
    setTextOpenChoice: (TextOpenChoiceRequest?) -> Unit,
    externalApps: List<ResolveInfo>
) {
    val currentDirectory = readCurrentDirectory()
    val directoryPath = currentDirectory?.absolutePath

    // The built-in text opener needs the current directory's path as its second argument, so
    // without a directory the file cannot be opened and an error is shown instead.
    if (currentDirectory == null || directoryPath == null) {
        setFileOpenError(
            context.getString(R.string.file_manager_cannot_open_file)
        )
    } else if (externalApps.isEmpty()) {
        openTextFile(
            file.absolutePath,
            directoryPath
        )
    } else {
        setTextOpenChoice(
            TextOpenChoiceRequest(
                file = file,
                directoryPath = directoryPath,
                externalApps = externalApps
            )
        )
    }
}

private fun navigateUp(
    source: FileManagerSource?,
    readCurrentDirectory: () -> File?,
    setPendingReturnFocusPath: (String?) -> Unit,
    setCurrentDirectory: (File?) -> Unit
) {
    val currentDirectory = readCurrentDirectory()
    val parent = currentDirectory?.parentFile

    when {
        // The parent is used only when its absolute path starts with the source directory's path,
        // so navigation never goes above the source root by this branch. The directory being left
        // becomes the return-focus path so the parent's list can put focus back on it.
        currentDirectory != null &&
            parent != null &&
            source?.directory?.absolutePath?.let { allowedRoot ->
                parent.absolutePath.startsWith(allowedRoot)
            } == true -> {
            // This is set before the directory changes, so the focus target is already in place
            // when the parent's entries load.
            setPendingReturnFocusPath(currentDirectory.absolutePath)
            setCurrentDirectory(parent)
        }

        else -> {
            // Outside the source root: fall back to the source directory (or none).
            setPendingReturnFocusPath(currentDirectory?.absolutePath)
            // With no current directory, no parent, or no source, this resets to the source
            // directory, which may itself be null.
            setCurrentDirectory(source?.directory)
        }
    }
}

private fun onPendingMediaOpenHandled(
    request: PendingMediaOpen,
    openVideo: (List<String>, Int, String) -> Unit,
    context: Context,
    setPendingMediaOpen: (PendingMediaOpen?) -> Unit,
    readCurrentDirectory: () -> File?,
    setFileOpenError: (String?) -> Unit,
    setInternalImageRequest: (PendingMediaOpen?) -> Unit
) {
    // The pending request is cleared first, so the chooser dialog closes whichever branch runs
    // next.
    setPendingMediaOpen(null)
    if (request.isVideo) {
        // Video playback needs the current directory's path. If there is none, the user sees an
        // error and nothing plays.
        val directoryPath = readCurrentDirectory()?.absolutePath
        if (directoryPath != null) {
            val playlist = request.playlist.map(File::getAbsolutePath)
            // The playlist is passed as absolute paths, and the selected index computed when the
            // file was clicked is passed unchanged.
            openVideo(
                playlist,
                request.selectedIndex,
                directoryPath
            )
        } else {
            setFileOpenError(
                context.getString(R.string.file_manager_cannot_open_file)
            )
        }
    } else {
        // Images do not open here; the request is handed on as an internal image request.
        setInternalImageRequest(request)
    }
}

private fun onTextOpenChoiceConfirmed(
    openTextFile: (String, String) -> Unit,
    request: TextOpenChoiceRequest,
    setTextOpenChoice: (TextOpenChoiceRequest?) -> Unit
) {
    // The choice is cleared before opening, so the dialog does not stay up over the opened file.
    setTextOpenChoice(null)
    openTextFile(
        request.file.absolutePath,
        request.directoryPath
    )
}

@Composable
private fun MediaOpenChooserDialog(
    request: PendingMediaOpen,
    onDismiss: () -> Unit,
    onInternalSelected: () -> Unit,
    onExternalSelected: (ExternalMediaApp) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("OK")
            }
        },
        title = {
            Text(
                text = if (request.isVideo) {
                    stringResource(R.string.file_manager_choose_video_player)
                } else {
                    stringResource(R.string.file_manager_choose_image_viewer)
                }
            )
        },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The fixed key "internal" must not equal any external app key, and the
                // package/activity form below never does because it always contains "/".
                item(key = "internal") {
                    TextButton(onClick = onInternalSelected) {
                        Text(if (request.isVideo) "Built-in video player" else "Built-in image viewer")
                    }
                }
                // Each key joins package and activity. The same pair appearing twice would give
                // duplicate LazyColumn keys, which Compose rejects at runtime.
                items(
                    request.externalApps,
                    key = { it.packageName + "/" + it.activityName }
                ) { app ->
                    TextButton(onClick = { onExternalSelected(app) }) {
                        Text(app.packageName)
                    }
                }
            }
        }
    )
}
