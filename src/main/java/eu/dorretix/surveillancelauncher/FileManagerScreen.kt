/*
 * A storage file browser built in Compose: a column of sources (quick folders and storage volumes)
 * on the left, and the listing of the current directory in list or grid form on the right. All
 * screen state lives in FileManagerScreen, and each dialog appears while its nullable request
 * state is non-null. Entries load on the IO dispatcher whenever the directory, the permission
 * token or the mutation token changes, and each rename, copy, move or delete bumps that mutation
 * token so the listing reloads. Opening a file goes through onFileEntryClick, which offers an
 * internal viewer or external apps for media and a text chooser for other files. Batch copy, move
 * and delete run through performBatchFileOperation, and finishBatchOperation then decides where
 * focus lands.
 */
package eu.dorretix.surveillancelauncher

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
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
    // The context is used for string lookups, permission checks and launching intents. The
    // callbacks below read it when they run, not when they are built.
    val context = LocalContext.current
    // Bumped whenever the storage permission or all-files settings screen returns. Both the
    // sources list and the entry-loading effect are keyed on it, so they run again with the new
    // access.
    var permissionRefreshToken by remember {
        mutableIntStateOf(0)
    }
    // Bumped when the install-unknown-apps settings screen returns.
    var installPermissionRefreshToken by remember {
        mutableIntStateOf(0)
    }
    // The state holder itself is passed to the rename, delete and single-file helpers, which set
    // an error from inside a coroutine. The delegated var below is the same value for use in
    // composition.
    val fileOpenErrorState = remember {
        mutableStateOf<String?>(null)
    }
    var fileOpenError by fileOpenErrorState
    // Non-null while the chooser between the internal text viewer and external apps is shown.
    var textOpenChoice by remember {
        mutableStateOf<TextOpenChoiceRequest?>(null)
    }
    // Non-null while the internal-or-external chooser for an image or video is shown.
    var pendingMediaOpen by remember {
        mutableStateOf<PendingMediaOpen?>(null)
    }
    // Non-null while the internal image viewer covers the screen. It is set only from
    // onPendingMediaOpenHandled for image requests.
    var internalImageRequest by remember {
        mutableStateOf<PendingMediaOpen?>(null)
    }
    // The file whose action dialog (open, rename, move, copy, delete) is open.
    var selectedFileActions by remember {
        mutableStateOf<File?>(null)
    }
    // Kept as a holder so renameFileAction can clear the request after it finishes.
    val renameFileRequestState = remember {
        mutableStateOf<File?>(null)
    }
    var renameFileRequest by renameFileRequestState
    val deleteFileRequestState = remember {
        mutableStateOf<File?>(null)
    }
    var deleteFileRequest by deleteFileRequestState
    // A single-file copy or move waiting for the user to choose a destination. Changing directory
    // in the dialog replaces it with a copy that has the new target.
    var fileOperationRequest by remember {
        mutableStateOf<FileOperationRequest?>(null)
    }
    // Set when the chosen destination already holds a file of the same name. It replaces
    // fileOperationRequest and shows the overwrite confirmation.
    var fileOverwriteRequest by remember {
        mutableStateOf<FileOverwriteRequest?>(null)
    }
    // Every file mutation increments this token. It is a key of the entry-loading effect, so the
    // listing is read again from disk.
    val fileMutationRefreshTokenState = remember {
        mutableIntStateOf(0)
    }
    var fileMutationRefreshToken by fileMutationRefreshTokenState
    // The entry that got a long press outside selection mode. Its menu can start selection mode,
    // and for directories it can also delete or move.
    var markMenuFile by remember {
        mutableStateOf<File?>(null)
    }
    // While true, clicks on entries toggle selection instead of opening them, and the selection
    // bar is shown.
    var selectionMode by remember {
        mutableStateOf(false)
    }
    // Absolute paths of the selected entries. Paths are compared as strings against each entry's
    // absolutePath.
    var selectedPaths by remember {
        mutableStateOf<Set<String>>(emptySet())
    }
    // Updated whenever an entry gains focus. Leaving selection mode and finishing a batch use it
    // to put focus back on that entry if it still exists.
    var lastFocusedEntryPath by remember {
        mutableStateOf<String?>(null)
    }
    // Tracks whether the selection bar holds focus. The selection back handler restores entry
    // focus only in that case.
    var selectionBarFocused by remember {
        mutableStateOf(false)
    }
    var batchDeleteRequest by remember {
        mutableStateOf<List<File>?>(null)
    }
    var folderDeleteRequest by remember {
        mutableStateOf<File?>(null)
    }
    // Shared by multi-selection copy and move and by the directory move in the mark menu. All of
    // them go through the same destination dialog and batch run.
    var batchOperationRequest by remember {
        mutableStateOf<BatchFileOperationRequest?>(null)
    }
    // Holds a batch request and how many of its names already exist in the target. Either choice
    // in the dialog resumes the batch.
    var batchConflictRequest by remember {
        mutableStateOf<BatchConflictRequest?>(null)
    }
    var viewMode by remember {
        mutableStateOf(FileManagerViewMode.GRID)
    }
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt only when the permission token changes, because the listed volumes and their
    // directories can differ once access is granted.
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
                    // A null initial path makes every source fail this filter, so the choice falls
                    // through to the first STORAGE source.
                    directory.absolutePath.startsWith(source.directory!!.absolutePath)
                }
                .maxByOrNull { source ->
                    source.directory!!.absolutePath.length
                }?.id ?: sources.firstOrNull { source ->
                    source.kind == FileManagerSourceKind.STORAGE
                }?.id ?: sources.firstOrNull()?.id
        )
    }
    // Falls back to the first source when the remembered id is not in the current list, for
    // example after the sources were rebuilt.
    val selectedSource = sources.firstOrNull { source ->
        source.id == selectedSourceId
    } ?: sources.firstOrNull()
    // Rebuilt when the initial path changes; choosing a source sets its root (onSourceSelected), as
    // a rebuild would put the initial path back. An initial path is used only if it exists
    // and is a directory; otherwise the source root is used, which is null for sources without a
    // directory.
    var currentDirectory by remember(initialDirectoryPath) {
        // Example: an initial path naming a file, or a directory that no longer exists, fails
        // takeIf and yields the selected source's directory instead.
        mutableStateOf(
            initialDirectoryPath?.let { path -> File(path) }
                ?.takeIf(File::exists)
                ?.takeIf(File::isDirectory) ?: selectedSource?.directory
        )
    }
    // Filled only by the loading effect below. Empty until the first load completes.
    var entries by remember {
        mutableStateOf<List<FileManagerEntry>>(emptyList())
    }
    // Set from the first element of loadDirectoryEntries' result, and to false when there is no
    // current directory. When false, the access state replaces the listing.
    var directoryReadable by remember {
        mutableStateOf(true)
    }
    // Seeded with initialFocusPath, so after the first load the content column scrolls to that
    // entry and focuses it. A new initialFocusPath recreates the holder.
    val pendingReturnFocusPathState = remember(initialFocusPath) {
        mutableStateOf<String?>(initialFocusPath)
    }
    var pendingReturnFocusPath by pendingReturnFocusPathState
    // Holds the path of a directory whose first entry should take focus once its listing is
    // loaded. The content column clears it through onFirstEntryFocusConsumed.
    var pendingFirstEntryFocusDirectory by remember {
        mutableStateOf<String?>(null)
    }
    // Attached to the first source row. It takes focus at start when no entry focus is pending,
    // and when a batch leaves the directory empty.
    val sourceFocusRequester = remember {
        FocusRequester()
    }
    val installPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        installPermissionRefreshToken += 1
    }
    // Does nothing when the app may already install unknown apps, so callers can chain it without
    // checking first.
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
    // As the all-files result below, the storage permission's result chains the install-unknown-apps
    // screen if still needed.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        permissionRefreshToken += 1
        requestInstallPermission()
    }
    // The all-files settings screen reports no usable result, so the callback only bumps the token
    // and lets the reload read the new state.
    val allFilesAccessLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        permissionRefreshToken += 1
        requestInstallPermission()
    }
    // On API 30 and above this opens the all-files access settings. It prefers the screen for this
    // package and falls back to the general list when no activity resolves the package-specific
    // intent. Below API 30 it asks for READ_EXTERNAL_STORAGE at runtime.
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
    // Runs once per composition of the screen. Storage access is asked for first and the install
    // permission follows from the launcher callbacks. Only when storage access is already granted
    // is the install permission requested here directly.
    LaunchedEffect(Unit) {
        if (!hasBroadStorageReadAccess(context)) {
            requestStorageAccess()
        } else if (!canInstallUnknownApps(context)) {
            requestInstallPermission()
        }
    }
    // Reads the listing again when the directory, storage access or file contents change. The disk
    // read runs on the IO dispatcher and the state is assigned back on the composition's
    // dispatcher.
    LaunchedEffect(
        currentDirectory,
        permissionRefreshToken,
        fileMutationRefreshToken
    ) {
        val directory = currentDirectory
        // With no directory (a source whose directory is null), the screen shows the access state,
        // not an empty folder.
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
    // Only the null case acts here. A non-null initial focus path is handled by the content column
    // through pendingReturnFocusPath.
    LaunchedEffect(initialFocusPath) {
        if (initialFocusPath == null) {
            // The source list composes its rows when it is measured: until the first row is there,
            // the request is tried again at the next frame.
            while (runCatching { sourceFocusRequester.requestFocus() }.isFailure) withFrameNanos { }
        }
    }
    // The state is passed as lambdas such as { entries } so that the helper reads the values
    // current when a file is opened, not those captured when this lambda was built.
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
    // Enabled only inside a subdirectory of the selected source. At the source root the back press
    // goes to the enclosing handler.
    BackHandler(
        enabled = currentDirectory != null && currentDirectory != selectedSource?.directory
    ) {
        // Example: in /storage/emulated/0/Download/a with root /storage/emulated/0/Download, the
        // parent is the root and passes the prefix test, so the root is shown with folder a marked
        // for focus. A parent outside the root falls back to the root itself.
        val parent = currentDirectory?.parentFile
        val rootDirectory = selectedSource?.directory
        if (currentDirectory != rootDirectory) {
            pendingReturnFocusPath = currentDirectory?.absolutePath
            currentDirectory = parent?.takeIf { directory ->
                rootDirectory == null || directory.absolutePath.startsWith(rootDirectory.absolutePath)
            } ?: rootDirectory
        }
    }
    // Any directory change clears the selection, because selected paths are only matched against
    // the current listing.
    LaunchedEffect(currentDirectory?.absolutePath) {
        selectionMode = false
        selectedPaths = emptySet()
    }

    // Built from the listing, not the path set, so a selected path that disappears after a reload
    // is left out of batch actions.
    val selectedFiles = entries
        .filter { selectedPaths.contains(it.file.absolutePath) }
        .map { it.file }
    // The flag says whether entry focus should be restored, which is needed when focus was on the
    // selection bar that is about to disappear.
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
    // Adds the path if absent and removes it if present. Selection mode stays on even when the set
    // becomes empty.
    val toggleSelection = { file: File ->
        val path = file.absolutePath
        selectedPaths = if (selectedPaths.contains(path)) {
            selectedPaths - path
        } else {
            selectedPaths + path
        }
    }
    // Runs after each batch copy, move, delete and folder delete with the failure count, the total
    // and the paths that left this directory. Focus goes to the last focused entry if it survived,
    // else to the first remaining entry, else to the source list. The token bump then reloads the
    // listing from disk.
    val finishBatchOperation: (Int, Int, Set<String>) -> Unit = { failureCount, totalCount, removedPaths ->
        val remainingEntries = entries.filterNot { removedPaths.contains(it.file.absolutePath) }
        selectionMode = false
        selectedPaths = emptySet()
        selectionBarFocused = false
        val focusTarget = lastFocusedEntryPath
            ?.takeIf { path -> remainingEntries.any { it.file.absolutePath == path } }
        when {
            focusTarget != null -> pendingReturnFocusPath = focusTarget
            remainingEntries.isNotEmpty() -> pendingFirstEntryFocusDirectory = currentDirectory?.absolutePath
            else -> runCatching { sourceFocusRequester.requestFocus() }
        }
        fileMutationRefreshToken += 1
        if (failureCount > 0) {
            // Shown only when at least one item failed. The message gets the failed count and the
            // total, for example 2 and 5.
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
            // Calls the three-argument helper of the same name, passing finishBatchOperation so
            // that focus, selection and reload are handled when the batch ends.
            runBatchOperation(finishBatchOperation, operation, overwriteExisting)
        }
    }
    // Declared after the navigation back handler, so while both are enabled this one receives the
    // back press and leaves selection mode instead of going up a directory.
    BackHandler(enabled = selectionMode) {
        exitSelectionMode(selectionBarFocused)
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
    ) {
        // Selecting a source drops any pending focus target and jumps to its root directly.
        // currentDirectory is only rebuilt from the initial path when that path changes.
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
        // A 1dp vertical divider between the source column and the content column.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Color(0xFF3A3A3A))
        )
        // hasBroadStorageReadAccess is checked on every recomposition, so the access state follows
        // the permission without its own state.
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
                    // A long press in selection mode toggles the entry instead of opening the mark
                    // menu.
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
                    // The list of files is taken when the dialog opens. Later selection changes do
                    // not alter what the confirmed delete removes.
                    batchDeleteRequest = selectedFiles
                }
            },
            onCopySelection = {
                val targetDirectory = currentDirectory
                if (selectedFiles.isNotEmpty() && targetDirectory != null) {
                    // The current directory is only the first target. The destination dialog lets
                    // the user browse elsewhere before confirming.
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

    // Each action closes this dialog first, then sets the request state that shows the next
    // dialog.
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
                    // The file's own directory is only the starting target. Confirming there
                    // unchanged is refused as the same location.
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

    // Before anything runs, the name is checked: a missing parent gives the generic failure, an
    // existing name gives the name-exists message, and the rename dialog stays open in both cases.
    renameFileRequest?.let { file ->
        RenameFileDialog(
            file = file,
            onDismiss = { renameFileRequest = null },
            onConfirm = { newName ->
                val parentDirectory = file.parentFile
                val targetFile = parentDirectory?.let { File(it, newName) }
                if (parentDirectory == null || targetFile == null) {
                    // File.parentFile is null only for a path with no parent component, and then
                    // there is no place to rename into.
                    fileOpenError = context.getString(R.string.file_manager_operation_failed)
                } else if (targetFile.exists()) {
                    fileOpenError = context.getString(R.string.file_manager_name_already_exists)
                } else {
                    // renameFileAction gets the state holders so that it can close the dialog,
                    // focus the renamed entry, bump the mutation token or report an error from the
                    // coroutine.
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

    // The delete request is cleared by deleteFileAction through its state holder, not when the
    // confirm button is pressed.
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

    // The mark menu offers delete and move only for directories. Marking starts selection mode
    // with just this entry selected.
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
                    // Folder deletion has its own confirmation and is finished through
                    // finishBatchOperation, like the batch actions.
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
                        // A directory move reuses the batch path with a single source, so the
                        // into-itself and conflict checks below apply to it.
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

    // The request is cleared before the coroutine starts, so the dialog closes at once while
    // deletion runs.
    folderDeleteRequest?.let { file ->
        FolderDeleteDialog(
            folder = file,
            onDismiss = { folderDeleteRequest = null },
            onConfirm = {
                folderDeleteRequest = null
                coroutineScope.launch {
                    // Passing finishBatchOperation makes a folder delete reset selection, focus
                    // and the listing the same way a batch does.
                    deleteFolderAction(file, finishBatchOperation)
                }
            }
        )
    }

    // The count shown is the number of files taken when the request was made.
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

    // The destination dialog browses from the first STORAGE source's directory, or from the
    // selected source's directory when no storage source has one.
    batchOperationRequest?.let { request ->
        val kind = request.kind
        val storageDirectory = sources.firstOrNull { source ->
            source.kind == FileManagerSourceKind.STORAGE
        }?.directory
        val initialDirectory = storageDirectory ?: selectedSource?.directory
        FileDestinationDialog(
            kind = kind,
            target = request.targetDirectory,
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
                    // The checks run in order: same location, then into itself, then conflicts.
                    // The first two only set an error and leave batchOperationRequest set, so the
                    // destination dialog stays open for a new choice.
                    anyInPlace -> {
                        fileOpenError = context.getString(
                            if (request.kind == FileOperationKind.COPY) {
                                R.string.file_manager_copy_same_location
                            } else {
                                R.string.file_manager_move_same_location
                            }
                        )
                    }

                    // Example: moving directory /a/b to /a/b/c matches because /a/b/c starts with
                    // /a/b plus the separator, while /a/bc does not match since the separator is
                    // added before the prefix test.
                    anyIntoSelf -> {
                        fileOpenError = context.getString(R.string.file_manager_selection_into_itself)
                    }

                    // Any existing name sends the whole batch to the conflict dialog, which
                    // reports the count. Files without a conflict are not started until the user
                    // chooses.
                    conflictCount > 0 -> {
                        batchOperationRequest = null
                        batchConflictRequest = BatchConflictRequest(
                            operation = request,
                            conflictCount = conflictCount
                        )
                    }

                    else -> {
                        batchOperationRequest = null
                        // No names collide, so running without overwrite changes nothing here and
                        // every source is processed.
                        runBatchOperation(request, false)
                    }
                }
            }
        )
    }

    // Overwrite reruns the batch with replacement. Skip reruns it without, so sources whose names
    // exist in the target are passed over and not counted as failures.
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

    // Same dialog as the batch case, but the checks are done on the one destination file built
    // from the target directory and the source's name.
    fileOperationRequest?.let { operation ->
        val kind = operation.kind
        val storageDirectory = sources.firstOrNull { source ->
            source.kind == FileManagerSourceKind.STORAGE
        }?.directory
        val initialDirectory = storageDirectory ?: selectedSource?.directory
        FileDestinationDialog(
            kind = kind,
            target = operation.targetDirectory,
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
                    // The same-location error returns early, so fileOperationRequest stays set and
                    // the destination dialog remains open.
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
                    // The overwrite request takes over from the destination request, and the
                    // overwrite dialog then runs the operation.
                    fileOverwriteRequest = FileOverwriteRequest(
                        operation = operation,
                        destinationFile = destinationFile
                    )
                    fileOperationRequest = null
                } else {
                    fileOperationRequest = null
                    coroutineScope.launch {
                        // runSingleFileOperation gets the state holders so that it can focus the
                        // result, reload the listing or report an error after it finishes.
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

    // Shown after a single-file destination already exists. Confirming hands the stored operation
    // and destination to runOverwriteFileOperation.
    fileOverwriteRequest?.let { overwrite ->
        val destinationFile = overwrite.destinationFile
        OverwriteFileDialog(
            destinationFile = destinationFile,
            onDismiss = { fileOverwriteRequest = null },
            onConfirm = {
                fileOverwriteRequest = null
                coroutineScope.launch {
                    // The request is already cleared here, so the dialog is gone while the
                    // operation runs.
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

    // The chooser lists the internal viewer first and then the external apps found when the file
    // was clicked.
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
                    // openMediaWithExternalApp returns false when the content URI cannot be built
                    // or the activity cannot be started. The chooser closes either way.
                    fileOpenError = context.getString(R.string.file_manager_cannot_open_file)
                }
            }
        )
    }

    // Going back from the viewer marks the image that was opened for focus, so the listing returns
    // to it.
    internalImageRequest?.let { imageOpen ->
        InternalImageViewerScreen(
            playlist = imageOpen.playlist.map { imageFile -> imageFile.absolutePath },
            startIndex = imageOpen.selectedIndex,
            onBack = { internalImageRequest = null; pendingReturnFocusPath = imageOpen.selectedFile.absolutePath }
        )
    }

    // onOpenInternal clears the choice and opens the file internally with the current directory
    // path stored in the request.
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

    // The overlay clears the error when it expires, which also allows the next error to appear.
    fileOpenError?.let { message ->
        ServerErrorOverlay(
            message = message,
            onExpired = { fileOpenError = null },
            source = "FileManager",
            reason = "file_open_failed"
        )
    }
}

/**
 * Decides how a file opens from its MIME-based visual. Images and videos get a playlist of the
 * same kind from the current listing plus the external apps able to view them. Other files go to
 * openFileFromManager with callbacks for no handler, the text choice and a needed install
 * permission.
 */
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
    // Directories never reach this function because onEntry sends them to onDirectorySelected, so
    // isDirectory is always false here.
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

            // The playlist keeps listing order. If the clicked file is not in the listing (for
            // example after a reload), indexOfFirst gives -1 and coerceAtLeast turns it into index
            // 0.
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

            // Built like the image request, with true in place of false, which makes the chooser
            // and onPendingMediaOpenHandled take the video path.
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
            // Files that are neither image nor video get no playlist; openFileFromManager decides
            // between external handling, the text choice and the install-permission request.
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

/**
 * Opening text needs the current directory's path. Without one an error is shown; with no external
 * apps the internal viewer opens directly; otherwise the user chooses.
 */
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

/**
 * Goes to the parent only when its path starts with the source root. Example: in
 * /storage/emulated/0/Download/a with root /storage/emulated/0/Download, the parent equals the
 * root and is used; any other case jumps to the source directory, which may be null.
 */
private fun navigateUp(
    source: FileManagerSource?,
    readCurrentDirectory: () -> File?,
    setPendingReturnFocusPath: (String?) -> Unit,
    setCurrentDirectory: (File?) -> Unit
) {
    val currentDirectory = readCurrentDirectory()
    val parent = currentDirectory?.parentFile

    when {
        currentDirectory != null &&
            parent != null &&
            source?.directory?.absolutePath?.let { allowedRoot ->
                parent.absolutePath.startsWith(allowedRoot)
            } == true -> {
            setPendingReturnFocusPath(currentDirectory.absolutePath)
            setCurrentDirectory(parent)
        }

        else -> {
            // Outside the source root: fall back to the source directory (or none).
            setPendingReturnFocusPath(currentDirectory?.absolutePath)
            setCurrentDirectory(source?.directory)
        }
    }
}

/**
 * The chooser is cleared first whatever happens next. Videos go out through openVideo with
 * absolute paths, the index and the directory path, and fail with an error when there is no
 * current directory. Images open the internal viewer over the screen.
 */
private fun onPendingMediaOpenHandled(
    request: PendingMediaOpen,
    openVideo: (List<String>, Int, String) -> Unit,
    context: Context,
    setPendingMediaOpen: (PendingMediaOpen?) -> Unit,
    readCurrentDirectory: () -> File?,
    setFileOpenError: (String?) -> Unit,
    setInternalImageRequest: (PendingMediaOpen?) -> Unit
) {
    setPendingMediaOpen(null)
    if (request.isVideo) {
        val directoryPath = readCurrentDirectory()?.absolutePath
        if (directoryPath != null) {
            val playlist = request.playlist.map(File::getAbsolutePath)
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
        setInternalImageRequest(request)
    }
}

/**
 * Clears the chooser before opening, so a failing open does not leave the dialog up.
 */
private fun onTextOpenChoiceConfirmed(
    openTextFile: (String, String) -> Unit,
    request: TextOpenChoiceRequest,
    setTextOpenChoice: (TextOpenChoiceRequest?) -> Unit
) {
    setTextOpenChoice(null)
    openTextFile(
        request.file.absolutePath,
        request.directoryPath
    )
}

/**
 * A chooser with the internal option and one row per external app. Cancel is the only button;
 * choosing a row is how the user proceeds.
 */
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
                // A fixed key keeps the internal row apart from the app rows, whose keys contain a
                // slash.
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
                // The package/activity key is unique because findExternalMediaApps removes
                // duplicates using the same string.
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

// Draws one storage or folder source as a bordered, clickable row with an icon and a label.
@Composable
internal fun FileManagerSourceRow(
    source: FileManagerSource,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // The red frame follows globalFocusFrameVisible rather than raw focus, so whether a focused
    // row shows its frame is decided there.
    val frameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // The border is 3dp red when the frame shows, 1dp grey when the row is selected, and 0dp
    // otherwise.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(if (selected) IMNearBlack else Color.Transparent, shape)
            .border(
                if (frameVisible) 3.dp else if (selected) 1.dp else 0.dp,
                if (frameVisible) IMRed else Color(0xFF4A4A4A),
                shape
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 11.dp)
    ) {
        // STORAGE sources draw the drive icon; quick folders draw the folder icon.
        FileManagerMiniIcon(FileManagerEntryVisual.FOLDER, source.kind == FileManagerSourceKind.STORAGE)
        Spacer(Modifier.width(10.dp))
        Text(
            text = source.label,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

// Draws the content column of the file-manager screen: the path header with the
// view-mode buttons, the access state, the entry lists in list or grid form, and
// the selection bar. It also keeps the list positions and focus in step with the
// pending paths.
@Composable
internal fun FileManagerContentColumn(
    currentDirectory: File?,
    entries: List<FileManagerEntry>,
    viewMode: FileManagerViewMode,
    pendingReturnFocusPath: String?,
    pendingFirstEntryFocusDirectory: String?,
    directoryReadable: Boolean,
    hasBroadStorageAccess: Boolean,
    onViewModeSelected: (FileManagerViewMode) -> Unit,
    onReturnFocusConsumed: () -> Unit,
    onFirstEntryFocusConsumed: () -> Unit,
    onDirectorySelected: (File) -> Unit,
    onFileSelected: (File) -> Unit,
    onRequestAccess: () -> Unit,
    selectionMode: Boolean,
    selectedPaths: Set<String>,
    onEntryToggled: (File) -> Unit,
    onMarkFile: (File) -> Unit,
    onEntryFocused: (File) -> Unit,
    onSelectionBarFocus: (Boolean) -> Unit,
    onCancelSelection: () -> Unit,
    onCopySelection: () -> Unit,
    onMoveSelection: () -> Unit,
    onDeleteSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In selection mode a click toggles the entry, otherwise it opens it
    val onEntry: (FileManagerEntry) -> Unit = remember(selectionMode, onEntryToggled, onDirectorySelected, onFileSelected) {
        { entry: FileManagerEntry ->
            if (selectionMode) {
                // In selection mode directories are toggled as well, never opened.
                onEntryToggled(entry.file)
            } else if (entry.file.isDirectory) {
                onDirectorySelected(entry.file)
            } else {
                onFileSelected(entry.file)
            }
        }
    }
    // Separate scroll states keep each view's position. The grid state counts rows of four, not
    // entries.
    val listState = rememberLazyListState()
    val gridState = rememberLazyListState()
    // Attached only to the entry whose path equals pendingReturnFocusPath, so at most one entry
    // holds it.
    val returnFocusRequester = remember { FocusRequester() }

    val firstEntryFocusRequester = remember { FocusRequester() }

    // Example: the return target at entry index 9 scrolls the list to item 9, or the grid to row 9
    // / 4 = 2. The 60 ms delay lets the scrolled row compose and attach its requester.
    LaunchedEffect(currentDirectory?.absolutePath, entries, pendingReturnFocusPath, viewMode) {
        val targetPath = pendingReturnFocusPath ?: return@LaunchedEffect
        val targetIndex = entries.indexOfFirst { it.file.absolutePath == targetPath }
        if (targetIndex < 0) return@LaunchedEffect
        if (viewMode == FileManagerViewMode.LIST) {
            listState.scrollToItem(targetIndex)
        } else {
            gridState.scrollToItem(targetIndex / 4)
        }
        delay(60L)
        // requestFocus throws while the requester is not attached to any composed node, so a
        // failure is swallowed and the target is consumed anyway.
        runCatching { returnFocusRequester.requestFocus() }
        onReturnFocusConsumed()
    }

    // Yields to a pending return focus, so the two effects never move focus at the same time. It
    // acts only once the pending directory matches the shown one and its entries have loaded.
    LaunchedEffect(currentDirectory?.absolutePath, entries, pendingFirstEntryFocusDirectory, viewMode) {
        val directoryPath = currentDirectory?.absolutePath ?: return@LaunchedEffect
        if (pendingReturnFocusPath != null) return@LaunchedEffect
        if (pendingFirstEntryFocusDirectory != directoryPath || entries.isEmpty()) return@LaunchedEffect
        if (viewMode == FileManagerViewMode.LIST) {
            listState.scrollToItem(0)
        } else {
            gridState.scrollToItem(0)
        }
        delay(60L)
        runCatching { firstEntryFocusRequester.requestFocus() }
        onFirstEntryFocusConsumed()
    }

    Column(
        modifier = modifier.background(IMBlack).padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = currentDirectory?.absolutePath ?: stringResource(R.string.file_manager_path_unavailable),
                color = Color.White,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            FileManagerViewButton(
                mode = FileManagerViewMode.GRID,
                active = viewMode == FileManagerViewMode.GRID,
                label = stringResource(R.string.file_manager_grid_view),
                onClick = { onViewModeSelected(FileManagerViewMode.GRID) }
            )
            Spacer(modifier = Modifier.width(8.dp))
            FileManagerViewButton(
                mode = FileManagerViewMode.LIST,
                active = viewMode == FileManagerViewMode.LIST,
                label = stringResource(R.string.file_manager_list_view),
                onClick = { onViewModeSelected(FileManagerViewMode.LIST) }
            )
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF3A3A3A)))
        Spacer(modifier = Modifier.height(12.dp))
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // With broad access already granted, an unreadable directory is reported as
            // unavailable; without it, the state offers the storage access request.
            if (!directoryReadable) {
                FileManagerAccessState(directoryUnavailable = hasBroadStorageAccess, onRequestStorageAccess = onRequestAccess)
            } else if (entries.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.file_manager_empty_folder),
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else if (viewMode == FileManagerViewMode.LIST) {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keys must be unique in a LazyColumn; absolute paths are.
                    items(entries, key = { entry -> entry.file.absolutePath }) { entry ->
                        val entryModifier =
                            if (entry.file.absolutePath == pendingReturnFocusPath) {
                                // The first-entry requester is attached only when no return target
                                // is pending, matching the effect's own condition.
                                Modifier.focusRequester(returnFocusRequester)
                            } else if (entry == entries.first() && pendingFirstEntryFocusDirectory == currentDirectory?.absolutePath && pendingReturnFocusPath == null) {
                                Modifier.focusRequester(firstEntryFocusRequester)
                            } else {
                                Modifier
                            }
                        FileManagerListEntry(
                            entry = entry,
                            modifier = entryModifier,
                            selectionMode = selectionMode,
                            selected = selectedPaths.contains(entry.file.absolutePath),
                            onClick = { onEntry(entry) },
                            onLongPress = { onMarkFile(entry.file) },
                            onFocus = { onEntryFocused(entry.file) }
                        )
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = gridState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Entries are grouped in rows of four. A row's key is its joined paths, so a
                    // row gets a new key whenever its members change.
                    items(entries.chunked(4), key = { row -> row.joinToString("|") { it.file.absolutePath } }) { rowItems ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            rowItems.forEach { entry ->
                                val entryModifier =
                                    if (entry.file.absolutePath == pendingReturnFocusPath) {
                                        Modifier.focusRequester(returnFocusRequester)
                                    } else if (entry == entries.first() && pendingFirstEntryFocusDirectory == currentDirectory?.absolutePath && pendingReturnFocusPath == null) {
                                        Modifier.focusRequester(firstEntryFocusRequester)
                                    } else {
                                        Modifier
                                    }
                                // weight(1f) gives each of the four cells an equal share of the
                                // row.
                                FileManagerGridEntry(
                                    entry = entry,
                                    modifier = entryModifier.weight(1f),
                                    showSelection = selectionMode,
                                    checked = selectedPaths.contains(entry.file.absolutePath),
                                    onClick = { onEntry(entry) },
                                    onLongPress = { onMarkFile(entry.file) },
                                    onFocusGained = { onEntryFocused(entry.file) }
                                )
                            }
                            // Pads the last row with empty weighted boxes so its cells stay as
                            // wide as full rows. Example: 10 entries leave 2 in the last row and
                            // add 2 boxes.
                            repeat(4 - rowItems.size) {
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // The bar count uses the selected paths, including any that are no longer in the listing.
        if (selectionMode) {
            Spacer(modifier = Modifier.height(10.dp))
            FileManagerSelectionBar(
                selectedCount = selectedPaths.size,
                onFocusChanged = onSelectionBarFocus,
                onDelete = onDeleteSelection,
                onCopy = onCopySelection,
                onMove = onMoveSelection,
                onExit = onCancelSelection
            )
        }
    }
}

// One row of the file manager list: optional selection box, icon, name, size,
// focus frame and click handling.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileManagerListEntry(
    entry: FileManagerEntry,
    modifier: Modifier = Modifier,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    onFocus: () -> Unit = {}
) {
    var focused by remember { mutableStateOf(false) }
    val focusFrameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(8.dp)
    // Tracks focus and notifies the caller whenever the row gains it.
    val focusChanged = remember(onFocus) {
        { isFocused: Boolean ->
            focused = isFocused
            if (isFocused) onFocus()
        }
    }
    val rowModifier = modifier
        .fillMaxWidth()
        .background(if (focused) IMNearBlack else Color.Transparent, shape)
        .border(
            width = if (focusFrameVisible) 3.dp else 1.dp,
            color = if (focusFrameVisible) IMRed else Color(0xFF353535),
            shape = shape
        )
        .visibleFocusTarget()
        .globalOnFocusChanged(focusChanged)
        .fileManagerLongOkPress(onLongPress)
        .combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onLongClick = onLongPress,
            onClick = onClick
        )
        .padding(horizontal = 12.dp, vertical = 9.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        if (selectionMode) {
            FileManagerSelectionCheckbox(checked = selected)
            Spacer(Modifier.width(12.dp))
        }
        FileManagerMiniIcon(fileManagerVisual(entry.file, entry.isDirectory), false)
        Spacer(Modifier.width(12.dp))
        Text(
            text = entry.file.name.ifBlank { entry.file.absolutePath },
            modifier = Modifier.weight(1f).alpha(hiddenEntryAlpha(entry.file)),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (!entry.isDirectory) {
            val context = LocalContext.current
            // File.length() is read during composition, and formatFileSize formats the byte count
            // for the device locale.
            Text(
                text = Formatter.formatFileSize(context, entry.file.length()),
                color = Color.LightGray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Draws the selection-bar icons on a 20dp canvas, with every coordinate a fraction of its width
 * and height. Copy is two offset squares, move a line with an arrowhead, and delete a bin with a
 * lid, handle and two slats.
 */
@Composable
internal fun FileManagerSelectionIconCanvas(icon: FileManagerSelectionIcon) {
    Canvas(modifier = Modifier.size(20.dp)) {
        val stroke = Stroke(width = 2.dp.toPx())
        val w = size.width
        val h = size.height

        when (icon) {
            FileManagerSelectionIcon.COPY -> {
                drawRect(Color.White, topLeft = Offset(w * 0.08f, h * 0.08f), size = Size(w * 0.56f, h * 0.56f), style = stroke)
                drawRect(Color.White, topLeft = Offset(w * 0.36f, h * 0.36f), size = Size(w * 0.56f, h * 0.56f), style = stroke)
            }
            FileManagerSelectionIcon.MOVE -> {
                drawLine(Color.White, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.88f, h * 0.5f), strokeWidth = stroke.width)
                val arrow = Path().apply {
                    moveTo(w * 0.58f, h * 0.20f)
                    lineTo(w * 0.90f, h * 0.50f)
                    lineTo(w * 0.58f, h * 0.80f)
                }
                drawPath(arrow, Color.White, style = stroke)
            }
            FileManagerSelectionIcon.DELETE -> {
                drawLine(Color.White, Offset(w * 0.12f, h * 0.22f), Offset(w * 0.88f, h * 0.22f), strokeWidth = stroke.width)
                drawLine(Color.White, Offset(w * 0.38f, h * 0.08f), Offset(w * 0.62f, h * 0.08f), strokeWidth = stroke.width)
                drawRect(Color.White, topLeft = Offset(w * 0.22f, h * 0.30f), size = Size(w * 0.56f, h * 0.62f), style = stroke)
                drawLine(Color.White, Offset(w * 0.42f, h * 0.42f), Offset(w * 0.42f, h * 0.80f), strokeWidth = stroke.width)
                drawLine(Color.White, Offset(w * 0.58f, h * 0.42f), Offset(w * 0.58f, h * 0.80f), strokeWidth = stroke.width)
            }
        }
    }
}

@Composable
internal fun FileManagerMiniIcon(
    visual: FileManagerEntryVisual = FileManagerEntryVisual.FOLDER,
    isStorage: Boolean = false
) {
    // Draws 24dp icons in dp coordinates. Dark shapes over white shapes form the cut-out details,
    // such as the play triangle and the image's sun and mountains.
    Canvas(modifier = Modifier.size(24.dp)) {
        // isStorage takes precedence, and visual is ignored whenever it is true.
        if (isStorage) {
            drawRoundRect(
                Color.White,
                topLeft = Offset(3.dp.toPx(), 4.dp.toPx()),
                size = Size(18.dp.toPx(), 16.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
            drawCircle(IMNearBlack, radius = 1.4.dp.toPx(), center = Offset(17.dp.toPx(), 16.dp.toPx()))
        } else {
            when (visual) {
                FileManagerEntryVisual.FOLDER -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 7.dp.toPx()),
                        size = Size(20.dp.toPx(), 13.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(3.dp.toPx(), 4.dp.toPx()),
                        size = Size(9.dp.toPx(), 6.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx())
                    )
                }
                FileManagerEntryVisual.VIDEO -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 5.dp.toPx()),
                        size = Size(20.dp.toPx(), 14.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    val play = Path().apply {
                        moveTo(10.dp.toPx(), 9.dp.toPx())
                        lineTo(10.dp.toPx(), 15.dp.toPx())
                        lineTo(16.dp.toPx(), 12.dp.toPx())
                        close()
                    }
                    drawPath(play, IMNearBlack)
                }
                FileManagerEntryVisual.IMAGE -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 4.dp.toPx()),
                        size = Size(20.dp.toPx(), 16.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    drawCircle(IMNearBlack, radius = 2.dp.toPx(), center = Offset(16.dp.toPx(), 9.dp.toPx()))
                    val mountain = Path().apply {
                        moveTo(5.dp.toPx(), 17.dp.toPx())
                        lineTo(10.dp.toPx(), 11.dp.toPx())
                        lineTo(13.dp.toPx(), 14.dp.toPx())
                        lineTo(16.dp.toPx(), 12.dp.toPx())
                        lineTo(20.dp.toPx(), 17.dp.toPx())
                        close()
                    }
                    drawPath(mountain, IMNearBlack)
                }
                else -> {
                    // Any visual not named above is drawn as an outlined page with a folded
                    // corner.
                    val file = Path().apply {
                        moveTo(5.dp.toPx(), 2.dp.toPx())
                        lineTo(15.dp.toPx(), 2.dp.toPx())
                        lineTo(20.dp.toPx(), 7.dp.toPx())
                        lineTo(20.dp.toPx(), 22.dp.toPx())
                        lineTo(5.dp.toPx(), 22.dp.toPx())
                        close()
                    }
                    drawPath(file, Color.White, style = Stroke(width = 1.8.dp.toPx()))
                }
            }
        }
    }
}

@Composable
internal fun FileManagerLargeIcon(visual: FileManagerEntryVisual) {
    // A 38dp version of the same shapes, used where entries are shown larger than in list rows.
    Canvas(modifier = Modifier.size(38.dp)) {
        when (visual) {
            FileManagerEntryVisual.FOLDER -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 11.dp.toPx()),
                    size = Size(32.dp.toPx(), 22.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(5.dp.toPx(), 6.dp.toPx()),
                    size = Size(14.dp.toPx(), 10.dp.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx())
                )
            }

            FileManagerEntryVisual.IMAGE -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 6.dp.toPx()),
                    size = Size(32.dp.toPx(), 26.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                drawCircle(IMNearBlack, radius = 3.dp.toPx(), center = Offset(27.dp.toPx(), 13.dp.toPx()))
                val mountain = Path().apply {
                    moveTo(7.dp.toPx(), 27.dp.toPx())
                    lineTo(15.dp.toPx(), 17.dp.toPx())
                    lineTo(20.dp.toPx(), 22.dp.toPx())
                    lineTo(24.dp.toPx(), 18.dp.toPx())
                    lineTo(32.dp.toPx(), 27.dp.toPx())
                    close()
                }
                drawPath(mountain, IMNearBlack)
            }

            FileManagerEntryVisual.VIDEO -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 8.dp.toPx()),
                    size = Size(32.dp.toPx(), 23.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                val play = Path().apply {
                    moveTo(15.dp.toPx(), 14.dp.toPx())
                    lineTo(15.dp.toPx(), 25.dp.toPx())
                    lineTo(25.dp.toPx(), 19.5.dp.toPx())
                    close()
                }
                drawPath(play, IMNearBlack)
            }

            FileManagerEntryVisual.FILE -> {
                val page = Path().apply {
                    moveTo(9.dp.toPx(), 3.dp.toPx())
                    lineTo(25.dp.toPx(), 3.dp.toPx())
                    lineTo(32.dp.toPx(), 10.dp.toPx())
                    lineTo(32.dp.toPx(), 35.dp.toPx())
                    lineTo(9.dp.toPx(), 35.dp.toPx())
                    close()
                }
                drawPath(page, Color.White, style = Stroke(width = 2.2.dp.toPx()))
            }
        }
    }
}

/**
 * Directories are folders whatever their name. Files are sorted by MIME prefix, for example
 * image/png gives IMAGE and video/mp4 gives VIDEO; every other type is FILE.
 */
internal fun fileManagerVisual(file: File, isDirectory: Boolean): FileManagerEntryVisual {
    if (isDirectory) return FileManagerEntryVisual.FOLDER
    val mimeType = resolveMimeType(file)
    return when {
        mimeType.startsWith("image/") -> FileManagerEntryVisual.IMAGE
        mimeType.startsWith("video/") -> FileManagerEntryVisual.VIDEO
        else -> FileManagerEntryVisual.FILE
    }
}

/**
 * Entries that are hidden or have a dot-prefixed name are drawn at 80 percent opacity.
 */
internal fun hiddenEntryAlpha(file: File): Float =
    if (file.isHidden || file.name.startsWith(".")) 0.80f else 1f

/**
 * Sources are listed in a fixed order: the three quick folders, then primary storage, then each
 * non-primary volume. A volume without a UUID is keyed by its index among non-primary volumes, so
 * the fallback title numbers them from 1. Below API 30 a volume's directory is null.
 */
internal fun loadFileManagerSources(context: Context): List<FileManagerSource> {
    val sources = mutableListOf<FileManagerSource>()

    val primaryStorage = Environment.getExternalStorageDirectory()
    sources += FileManagerSource(
        id = "quick_downloads",
        kind = FileManagerSourceKind.QUICK_DOWNLOADS,
        label = context.getString(R.string.file_manager_downloads),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    )
    sources += FileManagerSource(
        id = "quick_pictures",
        kind = FileManagerSourceKind.QUICK_PICTURES,
        label = context.getString(R.string.file_manager_pictures),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    )
    sources += FileManagerSource(
        id = "quick_videos",
        kind = FileManagerSourceKind.QUICK_VIDEOS,
        label = context.getString(R.string.file_manager_videos),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
    )
    sources += FileManagerSource(
        id = "storage_primary",
        kind = FileManagerSourceKind.STORAGE,
        label = context.getString(R.string.file_manager_internal_storage),
        directory = primaryStorage
    )

    (context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager)
        ?.storageVolumes
        ?.filterNot { it.isPrimary }
        ?.forEachIndexed { index, volume ->
            sources += FileManagerSource(
                id = "storage_${volume.uuid ?: index}",
                kind = FileManagerSourceKind.STORAGE,
                label = runCatching { volume.getDescription(context) }
                    .getOrElse { context.getString(R.string.file_manager_external_storage_format, index + 1) },
                directory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory else null
            )
        }

    // If the storage service is missing, the safe cast leaves only the four fixed sources. A
    // volume whose description throws gets the numbered fallback label.
    return sources
}

/**
 * Builds a content URI for the file with this package's FileProvider authority and lists the
 * activities that can view it with its MIME type. This app's own activities are excluded,
 * duplicates are removed by package/activity, and the rest are sorted by lowercase label. A blank
 * label is replaced by the package name; any failure gives an empty list.
 */
internal fun findExternalMediaApps(context: Context, file: File): List<ExternalMediaApp> {
    val uri = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }.getOrNull() ?: return emptyList()

    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, resolveMimeType(file))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    return runCatching {
        context.packageManager
            .queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { resolveInfo ->
                val activityInfo = resolveInfo.activityInfo ?: return@mapNotNull null
                if (activityInfo.packageName == context.packageName) return@mapNotNull null
                ExternalMediaApp(
                    packageName = activityInfo.packageName,
                    activityName = activityInfo.name,
                    label = resolveInfo.loadLabel(context.packageManager)
                        ?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: activityInfo.packageName
                )
            }
            .distinctBy { "${it.packageName}/${it.activityName}" }
            .sortedBy { it.label.lowercase() }
    }.getOrDefault(emptyList())
}

/**
 * Opens the file in one chosen activity through an explicit component. Read access to the URI is
 * granted to that package directly as well as by the intent flag. Returns false if the URI cannot
 * be built or starting the activity throws.
 */
internal fun openMediaWithExternalApp(
    context: Context,
    file: File,
    app: ExternalMediaApp
): Boolean {
    val uri = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }.getOrNull() ?: return false

    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, resolveMimeType(file))
        component = ComponentName(app.packageName, app.activityName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    return runCatching {
        context.grantUriPermission(app.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(viewIntent)
        true
    }.getOrDefault(false)
}

/**
 * Below API 26 there is no per-app install permission, so the check always passes.
 */
internal fun canInstallUnknownApps(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
    } else {
        true
    }

@Composable
internal fun RenameFileDialog(
    file: File,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed by path, so a dialog for another file starts from that file's own name.
    val newName = remember(file.absolutePath) { mutableStateOf(file.name) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(file.absolutePath) {
        focusRequester.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val trimmed = newName.value.trim()
                if (trimmed.isNotEmpty() && trimmed != file.name) {
                    // A blank name or one equal to the current name does nothing and leaves the
                    // dialog open; otherwise the trimmed name goes to the caller.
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
    // Focus starts on Cancel, so the first confirm key press does not delete.
    val cancelFocusRequester = remember { FocusRequester() }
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

@Composable
internal fun OverwriteFileDialog(
    destinationFile: File,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // As in the delete dialog, focus starts on Cancel, so replacing the existing file takes a
    // deliberate move to the confirm button.
    val cancelFocusRequester = remember { FocusRequester() }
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
    val requester = remember { FocusRequester() }
    LaunchedEffect(file.absolutePath) {
        requester.requestFocus()
    }

    // The standard button slots are left empty; every action, Cancel included, is a full-width
    // button in the body so they stack vertically.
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

@Composable
internal fun BatchConflictDialog(
    conflictCount: Int,
    onOverwrite: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Focus starts on Cancel. Overwrite and Skip sit together in the confirm slot.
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

/**
 * Processes the sources one at a time into targetDirectory under their own names. An existing
 * target is skipped without counting when overwrite is false, and otherwise deleted first, with a
 * failed delete counted. Moved sources are collected in removalPaths. Example: moving three files
 * where one name exists and is skipped and one fails gives failedCount 1 and one removed path.
 */
internal fun performBatchFileOperation(
    sources: List<File>,
    targetDirectory: File,
    kind: FileOperationKind,
    overwrite: Boolean,
): BatchFileOperationResult {
    var failedCount = 0
    val removalPaths = linkedSetOf<String>()
    sources.forEach { source ->
        val target = File(targetDirectory, source.name)
        if (target.exists()) {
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
                // overwrite is false here because any existing target was already deleted above.
                performFileOperation(source, target, kind, overwrite = false)
            }
        if (succeeded) {
            // Copies leave the source in place, so only moves add paths for finishBatchOperation
            // to drop from the listing.
            if (kind == FileOperationKind.MOVE) removalPaths += source.absolutePath
        } else {
            failedCount++
        }
    }
    return BatchFileOperationResult(failedCount, removalPaths)
}

/**
 * Requires a readable source directory, a target that does not exist, and a writable parent. A
 * move tries a rename first; if that fails it copies recursively and deletes the source only after
 * the whole copy succeeded. Any exception gives false.
 */
private fun performDirectoryOperation(source: File, target: File, kind: FileOperationKind): Boolean {
    return runCatching {
        if (!source.exists() || !source.isDirectory || !source.canRead()) return@runCatching false
        if (target.exists()) return@runCatching false
        val targetParent = target.parentFile
        if (targetParent == null || !targetParent.exists() || !targetParent.isDirectory || !targetParent.canWrite()) {
            return@runCatching false
        }
        when (kind) {
            FileOperationKind.COPY -> source.copyRecursively(target)
            FileOperationKind.MOVE -> source.renameTo(target) || (source.copyRecursively(target) && source.deleteRecursively())
        }
    }.getOrDefault(false)
}

/**
 * Copies or moves one regular file. The source must be a readable file and the destination's
 * parent a writable directory. An existing destination makes it fail unless overwrite is true and
 * deleting the old file works. Any exception, including one while copying the stream, gives false.
 */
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
                // Both streams are closed by use even when copyTo throws, and the exception then
                // becomes false through runCatching.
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
                    // The source could not be removed, so the copy is deleted again and the move
                    // is reported as failed, leaving the file only at its source.
                    destination.delete()
                    false
                }
            }
        }
    }.getOrDefault(false)
}
