package eu.dorretix.surveillancelauncher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * File manager screen: holds the screen state, runs its effects and lays out
 * the source column, the content column and the dialogs.
 */
@Composable
fun FileManagerScreen(
    modifier: Modifier = Modifier,
    initialDirectoryPath: String? = null,
    initialFocusPath: String? = null,
    onOpenMedia: (List<String>, Int, String) -> Unit = { _, _, _ -> },
    onOpenTextFile: (String, String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    var permissionRefreshToken by remember {
        mutableIntStateOf(0)
    }
    var installPermissionRefreshToken by remember {
        mutableIntStateOf(0)
    }
    val fileOpenErrorState = remember {
        mutableStateOf<String?>(null)
    }
    var fileOpenError by fileOpenErrorState
    var textOpenChoice by remember {
        mutableStateOf<TextOpenChoiceRequest?>(null)
    }
    var pendingMediaOpen by remember {
        mutableStateOf<PendingMediaOpen?>(null)
    }
    var internalImageRequest by remember {
        mutableStateOf<PendingMediaOpen?>(null)
    }
    var selectedFileActions by remember {
        mutableStateOf<File?>(null)
    }
    val renameFileRequestState = remember {
        mutableStateOf<File?>(null)
    }
    var renameFileRequest by renameFileRequestState
    val deleteFileRequestState = remember {
        mutableStateOf<File?>(null)
    }
    var deleteFileRequest by deleteFileRequestState
    var fileOperationRequest by remember {
        mutableStateOf<FileOperationRequest?>(null)
    }
    var fileOverwriteRequest by remember {
        mutableStateOf<FileOverwriteRequest?>(null)
    }
    val fileMutationRefreshTokenState = remember {
        mutableIntStateOf(0)
    }
    var fileMutationRefreshToken by fileMutationRefreshTokenState
    var markMenuFile by remember {
        mutableStateOf<File?>(null)
    }
    var selectionMode by remember {
        mutableStateOf(false)
    }
    var selectedPaths by remember {
        mutableStateOf<Set<String>>(emptySet())
    }
    var lastFocusedEntryPath by remember {
        mutableStateOf<String?>(null)
    }
    var selectionBarFocused by remember {
        mutableStateOf(false)
    }
    var batchDeleteRequest by remember {
        mutableStateOf<List<File>?>(null)
    }
    var folderDeleteRequest by remember {
        mutableStateOf<File?>(null)
    }
    var batchOperationRequest by remember {
        mutableStateOf<BatchFileOperationRequest?>(null)
    }
    var batchConflictRequest by remember {
        mutableStateOf<BatchConflictRequest?>(null)
    }
    var viewMode by remember {
        mutableStateOf(FileManagerViewMode.GRID)
    }
    val coroutineScope = rememberCoroutineScope()
    val sources = remember(permissionRefreshToken) {
        loadFileManagerSources(context.applicationContext)
    }
    // Prefer the most specific source containing the initial directory.
    var selectedSourceId by remember(sources, initialDirectoryPath) {
        mutableStateOf(
            sources
                .filter { source -> source.directory != null }
                .filter { source ->
                    val directory = File(initialDirectoryPath ?: return@filter false)
                    directory.absolutePath.startsWith(source.directory!!.absolutePath)
                }
                .maxByOrNull { source ->
                    source.directory!!.absolutePath.length
                }?.id ?: sources.firstOrNull { source ->
                    source.kind == FileManagerSourceKind.STORAGE
                }?.id ?: sources.firstOrNull()?.id
        )
    }
    val selectedSource = sources.firstOrNull { source ->
        source.id == selectedSourceId
    } ?: sources.firstOrNull()
    // Rebuilt whenever the selected source id changes. An initial path is used only if it exists
    // and is a directory; otherwise the source root is used, which is null for sources without a
    // directory.
    var currentDirectory by remember(initialDirectoryPath, selectedSource?.id) {
        mutableStateOf(
            initialDirectoryPath?.let { path -> File(path) }
                ?.takeIf(File::exists)
                ?.takeIf(File::isDirectory) ?: selectedSource?.directory
        )
    }
    var entries by remember {
        mutableStateOf<List<FileManagerEntry>>(emptyList())
    }
    var directoryReadable by remember {
        mutableStateOf(true)
    }
    val pendingReturnFocusPathState = remember(initialFocusPath) {
        mutableStateOf<String?>(initialFocusPath)
    }
    var pendingReturnFocusPath by pendingReturnFocusPathState
    var pendingFirstEntryFocusDirectory by remember {
        mutableStateOf<String?>(null)
    }
    val sourceFocusRequester = remember {
        FocusRequester()
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        permissionRefreshToken += 1
    }
    val installPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        installPermissionRefreshToken += 1
    }
    // After the all-files settings screen returns, sources reload and the install-unknown-apps
    // screen is chained if still needed. The two settings screens therefore come one after the
    // other.
    val allFilesAccessLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        permissionRefreshToken += 1
        if (!canInstallUnknownApps(context)) {
            installPermissionLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }
    }
    // From Android 11 (R), broad access needs the all-files settings screen. The app-specific page
    // is used when an activity resolves it, else the general list. Earlier versions use the
    // READ_EXTERNAL_STORAGE runtime permission.
    val requestStorageAccess = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val appSpecificIntent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            val targetIntent =
                if (appSpecificIntent.resolveActivity(context.packageManager) != null) {
                    appSpecificIntent
                } else {
                    fallbackIntent
                }
            allFilesAccessLauncher.launch(targetIntent)
        } else {
            permissionLauncher.launch(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }
    val requestInstallPermission = {
        if (!canInstallUnknownApps(context)) {
            installPermissionLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }
    }
    // Runs once on entry. The install permission is asked here only when storage access is already
    // granted; otherwise the storage result handler chains it.
    LaunchedEffect(Unit) {
        if (!hasBroadStorageReadAccess(context)) {
            requestStorageAccess()
        } else if (!canInstallUnknownApps(context)) {
            requestInstallPermission()
        }
    }
    // Reloads the listing when the directory changes, after a permission result, or after any file
    // change that bumps fileMutationRefreshToken. The read runs on the IO dispatcher. With no
    // directory the listing is empty and marked unreadable.
    LaunchedEffect(
        currentDirectory,
        permissionRefreshToken,
        fileMutationRefreshToken
    ) {
        val directory = currentDirectory
        if (directory == null) {
            entries = emptyList()
            directoryReadable = false
        } else {
            val result = withContext(Dispatchers.IO) {
                loadDirectoryEntries(directory)
            }
            directoryReadable = result.first
            entries = result.second
        }
    }
    // Without a focus path, focus starts in the source column. With one, the content column
    // restores focus to that entry.
    LaunchedEffect(initialFocusPath) {
        if (initialFocusPath == null) {
            // The source list composes its rows when it is measured: until the first row is there,
            // the request is tried again at the next frame.
            while (runCatching { sourceFocusRequester.requestFocus() }.isFailure) withFrameNanos { }
        }
    }
    val openSelectedFile: (File) -> Unit = { file ->
        onFileEntryClick(
            context,
            { entries },
            { pendingMediaOpen = it },
            { fileOpenError = it },
            onOpenTextFile,
            { currentDirectory },
            { textOpenChoice = it },
            requestInstallPermission,
            file
        )
    }
    // Enabled only below the source root. The parent is accepted only while its path still starts
    // with the root path; otherwise navigation stops at the root. The folder being left becomes
    // the pending focus path, so focus lands on it in the parent listing.
    BackHandler(
        enabled = currentDirectory != null && currentDirectory != selectedSource?.directory
    ) {
        val parent = currentDirectory?.parentFile
        val rootDirectory = selectedSource?.directory
        if (currentDirectory != rootDirectory) {
            pendingReturnFocusPath = currentDirectory?.absolutePath
            currentDirectory = parent?.takeIf { directory ->
                rootDirectory == null || directory.absolutePath.startsWith(rootDirectory.absolutePath)
            } ?: rootDirectory
        }
    }
    // Any directory change clears selection, so selected paths never refer to another folder.
    LaunchedEffect(currentDirectory?.absolutePath) {
        selectionMode = false
        selectedPaths = emptySet()
    }

    // Only paths present in the current listing count, so stale selections are ignored by every
    // batch action.
    val selectedFiles = entries
        .filter { selectedPaths.contains(it.file.absolutePath) }
        .map { it.file }
    // restoreFocus is true when leaving from the selection bar or its exit action. Focus then goes
    // back into the list, to the last focused entry if still listed, else to the first entry.
    val exitSelectionMode: (Boolean) -> Unit = { restoreFocus ->
        selectionMode = false
        selectedPaths = emptySet()
        selectionBarFocused = false
        // Restore focus to the last known entry or to the first entry of the
        // current directory.
        if (restoreFocus) {
            val targetPath = lastFocusedEntryPath?.takeIf { path ->
                entries.any { it.file.absolutePath == path }
            }
            when {
                targetPath != null -> pendingReturnFocusPath = targetPath
                else -> pendingFirstEntryFocusDirectory = currentDirectory?.absolutePath
            }
        }
    }
    val toggleSelection = { file: File ->
        val path = file.absolutePath
        selectedPaths = if (selectedPaths.contains(path)) {
            selectedPaths - path
        } else {
            selectedPaths + path
        }
    }
    // Shared tail of every multi-file operation. Focus goes to the last focused entry if it
    // survived, else to the first entry of the directory, else to the source column. requestFocus
    // throws when the requester is not attached, hence runCatching. removedPaths excludes deleted
    // or moved entries as focus targets before the reload.
    val finishBatchOperation: (Int, Int, Set<String>) -> Unit = { failureCount, totalCount, removedPaths ->
        val remainingEntries = entries.filterNot { removedPaths.contains(it.file.absolutePath) }
        selectionMode = false
        selectedPaths = emptySet()
        selectionBarFocused = false
        val focusTarget = lastFocusedEntryPath
            ?.takeIf { path -> remainingEntries.any { it.file.absolutePath == path } }
        when {
            focusTarget != null -> pendingReturnFocusPath = focusTarget
            // Stores the directory path, not an entry path; the content column resolves it to its
            // first entry.
            remainingEntries.isNotEmpty() -> pendingFirstEntryFocusDirectory = currentDirectory?.absolutePath
            else -> runCatching { sourceFocusRequester.requestFocus() }
        }
        fileMutationRefreshToken += 1
        if (failureCount > 0) {
            // Example: 2 failures out of 5 selected files yields the partial-failure message with
            // 2 and 5.
            fileOpenError = context.getString(
                R.string.file_manager_selection_partial_failed,
                failureCount,
                totalCount
            )
        }
    }
    // The batch runs on the IO dispatcher. A failure is counted and the batch goes on with the
    // next file. With overwriteExisting false, sources whose name already exists in the target are
    // skipped; the skip-existing choice relies on that.
    val runBatchOperation: (BatchFileOperationRequest, Boolean) -> Unit = { operation, overwriteExisting ->
        coroutineScope.launch {
            runBatchOperation(finishBatchOperation, operation, overwriteExisting)
        }
    }
    // Registered after the navigate-up handler, so Compose sends Back here first while selection
    // mode is on. Back then leaves selection mode instead of going to the parent folder.
    BackHandler(enabled = selectionMode) {
        exitSelectionMode(selectionBarFocused)
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
    ) {
        // Pending focus targets are cleared so paths from the previous source are never applied to
        // the new one.
        FileManagerSourceColumn(
            sources = sources,
            selectedSourceId = selectedSource?.id,
            firstSourceRequester = sourceFocusRequester,
            onSourceSelected = { source ->
                pendingReturnFocusPath = null
                pendingFirstEntryFocusDirectory = null
                selectedSourceId = source.id
                currentDirectory = source.directory
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Color(0xFF3A3A3A))
        )
        FileManagerContentColumn(
            currentDirectory = currentDirectory,
            entries = entries,
            viewMode = viewMode,
            pendingReturnFocusPath = pendingReturnFocusPath,
            pendingFirstEntryFocusDirectory = pendingFirstEntryFocusDirectory,
            directoryReadable = directoryReadable,
            hasBroadStorageAccess = hasBroadStorageReadAccess(context),
            onViewModeSelected = { mode -> viewMode = mode },
            onReturnFocusConsumed = { pendingReturnFocusPath = null },
            onFirstEntryFocusConsumed = { pendingFirstEntryFocusDirectory = null },
            onDirectorySelected = { directory ->
                pendingReturnFocusPath = null
                pendingFirstEntryFocusDirectory = directory.absolutePath
                currentDirectory = directory
            },
            onFileSelected = { file -> selectedFileActions = file },
            onRequestAccess = requestStorageAccess,
            selectionMode = selectionMode,
            selectedPaths = selectedPaths,
            onEntryToggled = toggleSelection,
            onMarkFile = { file ->
                if (selectionMode) {
                    toggleSelection(file)
                } else {
                    markMenuFile = file
                }
            },
            onEntryFocused = { file ->
                lastFocusedEntryPath = file.absolutePath
            },
            onSelectionBarFocus = { focused -> selectionBarFocused = focused },
            onDeleteSelection = {
                if (selectedFiles.isNotEmpty()) {
                    batchDeleteRequest = selectedFiles
                }
            },
            onCopySelection = {
                val targetDirectory = currentDirectory
                if (selectedFiles.isNotEmpty() && targetDirectory != null) {
                    batchOperationRequest = BatchFileOperationRequest(
                        sources = selectedFiles,
                        kind = FileOperationKind.COPY,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onMoveSelection = {
                val targetDirectory = currentDirectory
                if (selectedFiles.isNotEmpty() && targetDirectory != null) {
                    batchOperationRequest = BatchFileOperationRequest(
                        sources = selectedFiles,
                        kind = FileOperationKind.MOVE,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onCancelSelection = { exitSelectionMode(true) },
            modifier = Modifier
                .weight(3f)
                .fillMaxHeight()
        )
    }

    selectedFileActions?.let { file ->
        FileActionDialog(
            file = file,
            onDismiss = { selectedFileActions = null },
            onOpen = {
                selectedFileActions = null
                openSelectedFile(file)
            },
            onRename = {
                selectedFileActions = null
                renameFileRequest = file
            },
            onMove = {
                val targetDirectory = currentDirectory ?: file.parentFile
                selectedFileActions = null
                if (targetDirectory != null) {
                    fileOperationRequest = FileOperationRequest(
                        sourceFile = file,
                        kind = FileOperationKind.MOVE,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onCopy = {
                val targetDirectory = currentDirectory ?: file.parentFile
                selectedFileActions = null
                if (targetDirectory != null) {
                    fileOperationRequest = FileOperationRequest(
                        sourceFile = file,
                        kind = FileOperationKind.COPY,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onDelete = {
                selectedFileActions = null
                deleteFileRequest = file
            }
        )
    }

    renameFileRequest?.let { file ->
        RenameFileDialog(
            file = file,
            onDismiss = { renameFileRequest = null },
            onConfirm = { newName ->
                val parentDirectory = file.parentFile
                val targetFile = parentDirectory?.let { File(it, newName) }
                if (parentDirectory == null || targetFile == null) {
                    fileOpenError = context.getString(R.string.file_manager_operation_failed)
                } else if (targetFile.exists()) {
                    fileOpenError = context.getString(R.string.file_manager_name_already_exists)
                } else {
                    coroutineScope.launch {
                        renameFileAction(
                            file,
                            targetFile,
                            context,
                            renameFileRequestState,
                            pendingReturnFocusPathState,
                            fileMutationRefreshTokenState,
                            fileOpenErrorState
                        )
                    }
                }
            }
        )
    }

    deleteFileRequest?.let { file ->
        DeleteFileDialog(
            file = file,
            onDismiss = { deleteFileRequest = null },
            onConfirm = {
                coroutineScope.launch {
                    deleteFileAction(
                        context,
                        file,
                        deleteFileRequestState,
                        fileMutationRefreshTokenState,
                        fileOpenErrorState
                    )
                }
            }
        )
    }

    markMenuFile?.let { file ->
        FileMarkMenuDialog(
            file = file,
            onMark = {
                markMenuFile = null
                selectedPaths = setOf(file.absolutePath)
                selectionMode = true
            },
            onDismiss = { markMenuFile = null },
            onDelete = if (file.isDirectory) {
                {
                    markMenuFile = null
                    folderDeleteRequest = file
                }
            } else {
                null
            },
            onMove = if (file.isDirectory) {
                {
                    markMenuFile = null
                    val targetDirectory = currentDirectory ?: file.parentFile
                    if (targetDirectory != null) {
                        // A folder move goes through the batch flow, so it gets the into-itself
                        // and conflict checks.
                        batchOperationRequest = BatchFileOperationRequest(
                            sources = listOf(file),
                            kind = FileOperationKind.MOVE,
                            targetDirectory = targetDirectory
                        )
                    }
                }
            } else {
                null
            }
        )
    }

    folderDeleteRequest?.let { file ->
        FolderDeleteDialog(
            folder = file,
            onDismiss = { folderDeleteRequest = null },
            onConfirm = {
                folderDeleteRequest = null
                coroutineScope.launch {
                    // A single folder delete reports as a batch of one: 0 or 1 failures out of 1.
                    deleteFolderAction(file, finishBatchOperation)
                }
            }
        )
    }

    batchDeleteRequest?.let { files ->
        val count = files.size
        BatchDeleteDialog(
            count = count,
            onDismiss = { batchDeleteRequest = null },
            onConfirm = {
                batchDeleteRequest = null
                coroutineScope.launch {
                    // A failure does not stop the remaining files.
                    deleteFilesAction(files, finishBatchOperation)
                }
            }
        )
    }

    batchOperationRequest?.let { request ->
        val kind = request.kind
        val targetDirectory = request.targetDirectory
        val storageDirectory = sources.firstOrNull { source ->
            source.kind == FileManagerSourceKind.STORAGE
        }?.directory
        // The destination browser starts at the first STORAGE source root, else at the selected
        // source root.
        val initialDirectory = storageDirectory ?: selectedSource?.directory
        FileDestinationDialog(
            kind = kind,
            target = targetDirectory,
            storageRoot = initialDirectory,
            onDismiss = { batchOperationRequest = null },
            onDirectoryChanged = {
                batchOperationRequest = request.copy(targetDirectory = it)
            },
            onConfirm = {
                val destination = request.targetDirectory
                val anyInPlace = request.sources.any { sourceFile ->
                    File(destination, sourceFile.name).absolutePath == sourceFile.absolutePath
                }
                val anyIntoSelf = request.sources.any { sourceFile ->
                    sourceFile.isDirectory &&
                        (destination.absolutePath == sourceFile.absolutePath ||
                            destination.absolutePath.startsWith(sourceFile.absolutePath + File.separator))
                }
                val conflictCount = request.sources.count { sourceFile ->
                    File(destination, sourceFile.name).exists()
                }
                when {
                    anyInPlace -> {
                        fileOpenError = context.getString(
                            if (request.kind == FileOperationKind.COPY) {
                                R.string.file_manager_copy_same_location
                            } else {
                                R.string.file_manager_move_same_location
                            }
                        )
                    }

                    anyIntoSelf -> {
                        fileOpenError = context.getString(R.string.file_manager_selection_into_itself)
                    }

                    conflictCount > 0 -> {
                        batchOperationRequest = null
                        batchConflictRequest = BatchConflictRequest(
                            operation = request,
                            conflictCount = conflictCount
                        )
                    }

                    else -> {
                        batchOperationRequest = null
                        runBatchOperation(request, false)
                    }
                }
            }
        )
    }

    // Overwrite-all reruns the batch with overwriting on; skip-existing reruns it with overwriting
    // off.
    batchConflictRequest?.let { request ->
        BatchConflictDialog(
            conflictCount = request.conflictCount,
            onOverwrite = {
                batchConflictRequest = null
                runBatchOperation(request.operation, true)
            },
            onSkip = {
                batchConflictRequest = null
                runBatchOperation(request.operation, false)
            },
            onDismiss = { batchConflictRequest = null }
        )
    }

    fileOperationRequest?.let { operation ->
        val kind = operation.kind
        val targetDirectory = operation.targetDirectory
        val storageDirectory = sources.firstOrNull { source ->
            source.kind == FileManagerSourceKind.STORAGE
        }?.directory
        val initialDirectory = storageDirectory ?: selectedSource?.directory
        FileDestinationDialog(
            kind = kind,
            target = targetDirectory,
            storageRoot = initialDirectory,
            onDismiss = { fileOperationRequest = null },
            onDirectoryChanged = {
                fileOperationRequest = operation.copy(targetDirectory = it)
            },
            onConfirm = {
                val destinationFile = File(
                    operation.targetDirectory,
                    operation.sourceFile.name
                )
                if (destinationFile.absolutePath == operation.sourceFile.absolutePath) {
                    fileOpenError = context.getString(
                        if (operation.kind == FileOperationKind.COPY) {
                            R.string.file_manager_copy_same_location
                        } else {
                            R.string.file_manager_move_same_location
                        }
                    )
                    return@FileDestinationDialog
                }
                if (destinationFile.exists()) {
                    fileOverwriteRequest = FileOverwriteRequest(
                        operation = operation,
                        destinationFile = destinationFile
                    )
                    fileOperationRequest = null
                } else {
                    fileOperationRequest = null
                    coroutineScope.launch {
                        runSingleFileOperation(
                            operation,
                            destinationFile,
                            context,
                            pendingReturnFocusPathState,
                            fileMutationRefreshTokenState,
                            fileOpenErrorState
                        )
                    }
                }
            }
        )
    }

    fileOverwriteRequest?.let { overwrite ->
        val destinationFile = overwrite.destinationFile
        OverwriteFileDialog(
            destinationFile = destinationFile,
            onDismiss = { fileOverwriteRequest = null },
            onConfirm = {
                fileOverwriteRequest = null
                coroutineScope.launch {
                    runOverwriteFileOperation(
                        overwrite,
                        context,
                        pendingReturnFocusPathState,
                        fileMutationRefreshTokenState,
                        fileOpenErrorState
                    )
                }
            }
        )
    }

    pendingMediaOpen?.let { mediaOpen ->
        MediaOpenChooserDialog(
            request = mediaOpen,
            onDismiss = { pendingMediaOpen = null },
            onInternalSelected = {
                // Images open in the internal viewer, videos through onOpenMedia, with the
                // playlist and index built in onFileEntryClick.
                onPendingMediaOpenHandled(
                    mediaOpen,
                    onOpenMedia,
                    context,
                    { pendingMediaOpen = it },
                    { currentDirectory },
                    { fileOpenError = it },
                    { internalImageRequest = it }
                )
            },
            onExternalSelected = { app ->
                val didOpen = openMediaWithExternalApp(context, mediaOpen.selectedFile, app)
                pendingMediaOpen = null
                if (!didOpen) {
                    fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                }
            }
        )
    }

    internalImageRequest?.let { imageOpen ->
        InternalImageViewerScreen(
            playlist = imageOpen.playlist.map { imageFile -> imageFile.absolutePath },
            startIndex = imageOpen.selectedIndex,
            onBack = { internalImageRequest = null }
        )
    }

    textOpenChoice?.let { open ->
        TextFileOpenChooserDialog(
            request = open,
            onOpenInternal = {
                onTextOpenChoiceConfirmed(onOpenTextFile, open) { textOpenChoice = it }
            },
            onOpenExternal = { activity ->
                val didOpen = launchTextFileWithActivity(context, open.file, activity)
                textOpenChoice = null
                if (!didOpen) {
                    fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                }
            },
            onDismiss = { textOpenChoice = null }
        )
    }

    // Composed last, after every dialog, so the error is layered above them.
    fileOpenError?.let { message ->
        ServerErrorOverlay(
            message = message,
            onExpired = { fileOpenError = null },
            source = "FileManager",
            reason = "file_open_failed"
        )
    }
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
                Text(stringResource(R.string.file_manager_cancel))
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
                    FileManagerChooserRow(
                        text = if (request.isVideo) {
                            stringResource(R.string.file_manager_internal_video_player)
                        } else {
                            stringResource(R.string.file_manager_internal_image_viewer)
                        },
                        onClick = onInternalSelected
                    )
                }
                // Each key joins package and activity. The same pair appearing twice would give
                // duplicate LazyColumn keys, which Compose rejects at runtime.
                items(
                    request.externalApps,
                    key = { it.packageName + "/" + it.activityName }
                ) { app ->
                    FileManagerChooserRow(text = app.label, onClick = { onExternalSelected(app) })
                }
            }
        }
    )
}
