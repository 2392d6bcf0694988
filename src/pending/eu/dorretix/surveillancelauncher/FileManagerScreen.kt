package eu.dorretix.surveillancelauncher

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
    var fileOpenError by remember {
        mutableStateOf<String?>(null)
    }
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
    var renameFileRequest by remember {
        mutableStateOf<File?>(null)
    }
    var deleteFileRequest by remember {
        mutableStateOf<File?>(null)
    }
    var fileOperationRequest by remember {
        mutableStateOf<FileOperationRequest?>(null)
    }
    var fileOverwriteRequest by remember {
        mutableStateOf<FileOverwriteRequest?>(null)
    }
    var fileMutationRefreshToken by remember {
        mutableIntStateOf(0)
    }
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
    var pendingReturnFocusPath by remember(initialFocusPath) {
        mutableStateOf<String?>(initialFocusPath)
    }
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
                readDirectory(directory)
            }
            directoryReadable = result.first
            entries = result.second
        }
    }
    // Without a focus path, focus starts in the source column. With one, the content column
    // restores focus to that entry.
    LaunchedEffect(initialFocusPath) {
        if (initialFocusPath == null) {
            sourceFocusRequester.requestFocus()
        }
    }
    val openSelectedFile: (File) -> Unit = { file ->
        val title = currentDirectory?.name.orEmpty()
        when {
            // APK files are checked before the media and text types. Without install permission
            // the settings screen opens instead.
            isApkFile(file) -> {
                if (canInstallUnknownApps(context)) {
                    if (!installApkFile(context, file)) {
                        fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                    }
                } else {
                    requestInstallPermission()
                }
            }

            isMediaFile(file) -> {
                // The playlist is every media file in the current listing, in listing order.
                // indexOf gives -1 when the file is not listed; coerceAtLeast turns that into
                // index 0.
                val playlist = entries
                    .map { entry -> entry.file }
                    .filter { entryFile -> isMediaFile(entryFile) }
                pendingMediaOpen = PendingMediaOpen(
                    selectedFile = file,
                    playlist = playlist,
                    selectedIndex = playlist.indexOf(file).coerceAtLeast(0)
                )
            }

            isTextFile(file) -> {
                val activities = queryTextFileActivities(context, file)
                // With no external text activity, the built-in viewer opens directly without a
                // chooser.
                if (activities.isEmpty()) {
                    onOpenTextFile(file.absolutePath, title)
                } else {
                    textOpenChoice = TextOpenChoiceRequest(file = file, activities = activities)
                }
            }

            else -> {
                if (!openFileWithExternalApp(context, file)) {
                    fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                }
            }
        }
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
    // Files are processed one by one, each on the IO dispatcher. A failure is counted and the loop
    // goes on with the next file. With overwriteExisting false, conflicting names take whatever
    // path copyOrMoveFile uses when overwriting is off; the skip-existing choice relies on that.
    val runBatchOperation: (BatchFileOperationRequest, Boolean) -> Unit = { operation, overwriteExisting ->
        coroutineScope.launch {
            var failureCount = 0
            val touchedPaths = mutableSetOf<String>()
            operation.sources.forEach { sourceFile ->
                val destinationFile = File(operation.targetDirectory, sourceFile.name)
                val didSucceed = withContext(Dispatchers.IO) {
                    copyOrMoveFile(
                        sourceFile = sourceFile,
                        destinationFile = destinationFile,
                        kind = operation.kind,
                        overwriteExisting = overwriteExisting
                    )
                }
                if (didSucceed) {
                    // Only a move removes the source from the listing; a copy leaves it in place,
                    // so it stays a valid focus target.
                    if (operation.kind == FileOperationKind.MOVE) {
                        touchedPaths += sourceFile.absolutePath
                    }
                } else {
                    failureCount += 1
                }
            }
            finishBatchOperation(failureCount, operation.sources.size, touchedPaths)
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
            focusRequester = sourceFocusRequester,
            onSourceClick = { source ->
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
            pendingFirstEntryFocusPath = pendingFirstEntryFocusDirectory,
            directoryReadable = directoryReadable,
            hasBroadStorageAccess = hasBroadStorageReadAccess(context),
            onViewModeChange = { mode -> viewMode = mode },
            onPendingFocusConsumed = { pendingReturnFocusPath = null },
            onPendingFirstEntryConsumed = { pendingFirstEntryFocusDirectory = null },
            onDirectoryChange = { directory ->
                pendingReturnFocusPath = null
                pendingFirstEntryFocusDirectory = directory.absolutePath
                currentDirectory = directory
            },
            onFileActions = { file -> selectedFileActions = file },
            onRequestStorageAccess = requestStorageAccess,
            selectionMode = selectionMode,
            selectedPaths = selectedPaths,
            onToggleSelection = toggleSelection,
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
            onBatchDelete = {
                if (selectedFiles.isNotEmpty()) {
                    batchDeleteRequest = selectedFiles
                }
            },
            onBatchCopy = {
                val targetDirectory = currentDirectory
                if (selectedFiles.isNotEmpty() && targetDirectory != null) {
                    batchOperationRequest = BatchFileOperationRequest(
                        sources = selectedFiles,
                        kind = FileOperationKind.COPY,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onBatchMove = {
                val targetDirectory = currentDirectory
                if (selectedFiles.isNotEmpty() && targetDirectory != null) {
                    batchOperationRequest = BatchFileOperationRequest(
                        sources = selectedFiles,
                        kind = FileOperationKind.MOVE,
                        targetDirectory = targetDirectory
                    )
                }
            },
            onExitSelectionMode = { exitSelectionMode(true) },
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
            onRename = { newName ->
                val parentDirectory = file.parentFile
                val targetFile = parentDirectory?.let { File(it, newName) }
                if (parentDirectory == null || targetFile == null) {
                    fileOpenError = context.getString(R.string.file_manager_operation_failed)
                } else if (targetFile.exists()) {
                    fileOpenError = context.getString(R.string.file_manager_name_already_exists)
                } else {
                    coroutineScope.launch {
                        val didSucceed = withContext(Dispatchers.IO) {
                            renameFileOrDirectory(file, targetFile)
                        }
                        if (didSucceed) {
                            renameFileRequest = null
                            pendingReturnFocusPath = null
                            fileMutationRefreshToken += 1
                        } else {
                            fileOpenError = context.getString(R.string.file_manager_operation_failed)
                        }
                    }
                }
            }
        )
    }

    deleteFileRequest?.let { file ->
        DeleteFileDialog(
            file = file,
            onDismiss = { deleteFileRequest = null },
            onDelete = {
                coroutineScope.launch {
                    val didSucceed = withContext(Dispatchers.IO) {
                        deleteFileOrDirectory(file)
                    }
                    // The delete dialog stays open on failure, so the user can retry or dismiss.
                    if (didSucceed) {
                        deleteFileRequest = null
                        fileMutationRefreshToken += 1
                    } else {
                        fileOpenError = context.getString(R.string.file_manager_operation_failed)
                    }
                }
            }
        )
    }

    markMenuFile?.let { file ->
        FileMarkMenuDialog(
            file = file,
            onSelectFile = {
                markMenuFile = null
                selectedPaths = setOf(file.absolutePath)
                selectionMode = true
            },
            onDismiss = { markMenuFile = null },
            onDeleteFolder = if (file.isDirectory) {
                {
                    markMenuFile = null
                    folderDeleteRequest = file
                }
            } else {
                null
            },
            onMoveFolder = if (file.isDirectory) {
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
            onDelete = {
                folderDeleteRequest = null
                coroutineScope.launch {
                    val didDelete = withContext(Dispatchers.IO) {
                        deleteFileOrDirectory(file)
                    }
                    // A single folder delete reports as a batch of one: 0 or 1 failures out of 1.
                    finishBatchOperation(
                        if (didDelete) 0 else 1,
                        1,
                        if (didDelete) setOf(file.absolutePath) else emptySet()
                    )
                }
            }
        )
    }

    batchDeleteRequest?.let { files ->
        val count = files.size
        BatchDeleteDialog(
            count = count,
            onDismiss = { batchDeleteRequest = null },
            onDelete = {
                batchDeleteRequest = null
                coroutineScope.launch {
                    var failureCount = 0
                    val deletedPaths = mutableSetOf<String>()
                    // Deletes run one by one; a failure does not stop the remaining files.
                    files.forEach { sourceFile ->
                        val didDelete = withContext(Dispatchers.IO) {
                            deleteFileOrDirectory(sourceFile)
                        }
                        if (didDelete) {
                            deletedPaths += sourceFile.absolutePath
                        } else {
                            failureCount += 1
                        }
                    }
                    finishBatchOperation(failureCount, files.size, deletedPaths)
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
            targetDirectory = targetDirectory,
            initialDirectory = initialDirectory,
            onDismiss = { batchOperationRequest = null },
            onDirectorySelected = {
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
            onOverwriteAll = {
                batchConflictRequest = null
                runBatchOperation(request.operation, true)
            },
            onSkipExisting = {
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
            targetDirectory = targetDirectory,
            initialDirectory = initialDirectory,
            onDismiss = { fileOperationRequest = null },
            onDirectorySelected = {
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
                        val didSucceed = withContext(Dispatchers.IO) {
                            copyOrMoveFile(
                                sourceFile = operation.sourceFile,
                                destinationFile = destinationFile,
                                kind = operation.kind
                            )
                        }
                        if (didSucceed) {
                            pendingReturnFocusPath = null
                            fileMutationRefreshToken += 1
                        } else {
                            fileOpenError = context.getString(R.string.file_manager_operation_failed)
                        }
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
            onOverwrite = {
                fileOverwriteRequest = null
                coroutineScope.launch {
                    val operation = overwrite.operation
                    val didSucceed = withContext(Dispatchers.IO) {
                        copyOrMoveFile(
                            sourceFile = operation.sourceFile,
                            destinationFile = destinationFile,
                            kind = operation.kind,
                            overwriteExisting = true
                        )
                    }
                    if (didSucceed) {
                        pendingReturnFocusPath = null
                        fileMutationRefreshToken += 1
                    } else {
                        fileOpenError = context.getString(R.string.file_manager_operation_failed)
                    }
                }
            }
        )
    }

    pendingMediaOpen?.let { mediaOpen ->
        MediaOpenChooserDialog(
            mediaOpen = mediaOpen,
            onDismiss = { pendingMediaOpen = null },
            onOpenBuiltIn = {
                pendingMediaOpen = null
                if (isImageFile(mediaOpen.selectedFile)) {
                    // Images open in the internal viewer, with the media playlist and index built
                    // in openSelectedFile.
                    internalImageRequest = mediaOpen
                } else if (mediaOpen.playlist.isEmpty()) {
                    fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                } else {
                    val playlist = mediaOpen.playlist.map { mediaFile -> mediaFile.absolutePath }
                    onOpenMedia(
                        playlist,
                        mediaOpen.selectedIndex,
                        currentDirectory?.name.orEmpty()
                    )
                }
            },
            onExternalAppSelected = { app ->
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
            files = imageOpen.playlist.map { imageFile -> imageFile.absolutePath },
            initialIndex = imageOpen.selectedIndex,
            onClose = { internalImageRequest = null }
        )
    }

    textOpenChoice?.let { open ->
        TextFileOpenChooserDialog(
            request = open,
            onBuiltIn = {
                textOpenChoice = null
                onOpenTextFile(
                    open.file.absolutePath,
                    open.file.parentFile?.name.orEmpty()
                )
            },
            onExternalApp = { activity ->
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
            onDismiss = { fileOpenError = null },
            logger = "FileManager",
            markerTag = "file_open_failed"
        )
    }
}
