package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import java.io.File
import kotlinx.coroutines.delay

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
                onEntryToggled(entry.file)
            } else if (entry.file.isDirectory) {
                onDirectorySelected(entry.file)
            } else {
                onFileSelected(entry.file)
            }
        }
    }
    val listState = rememberLazyListState()
    // The grid has its own state because its items are rows of 4, not single entries. Switching
    // modes therefore keeps each view's scroll position separately.
    val gridState = rememberLazyListState()
    val returnFocusRequester = remember { FocusRequester() }

    val firstEntryFocusRequester = remember { FocusRequester() }

    // This re-runs when the directory, the entries, the pending path or the view mode change, so
    // focus is retried after the target becomes visible.
    LaunchedEffect(currentDirectory?.absolutePath, entries, pendingReturnFocusPath, viewMode) {
        val targetPath = pendingReturnFocusPath ?: return@LaunchedEffect
        val targetIndex = entries.indexOfFirst { it.file.absolutePath == targetPath }
        // If the path is not among the entries, nothing is consumed and the pending path stays set
        // until the inputs change.
        if (targetIndex < 0) return@LaunchedEffect
        if (viewMode == FileManagerViewMode.LIST) {
            listState.scrollToItem(targetIndex)
        } else {
            // Grid rows hold 4 entries each, so the target row is the index divided by 4. For
            // example, entry 9 sits in row 2.
            gridState.scrollToItem(targetIndex / 4)
        }
        // The pause lets the scrolled-to item compose and attach returnFocusRequester before focus
        // is requested.
        delay(60L)
        // requestFocus throws if the requester is attached to no visible item, so a failed request
        // is dropped instead of crashing the effect.
        runCatching { returnFocusRequester.requestFocus() }
        // The pending path is cleared even when focus could not be placed, so the effect does not
        // retry on later recompositions.
        onReturnFocusConsumed()
    }

    LaunchedEffect(currentDirectory?.absolutePath, entries, pendingFirstEntryFocusDirectory, viewMode) {
        val directoryPath = currentDirectory?.absolutePath ?: return@LaunchedEffect
        // A pending return-focus path takes priority over first-entry focus. The entry modifiers
        // below apply the same rule, so only one requester is attached at a time.
        if (pendingReturnFocusPath != null) return@LaunchedEffect
        // Focus goes to the first entry only for the directory it was requested for, and only when
        // there is an entry to focus.
        if (pendingFirstEntryFocusDirectory != directoryPath || entries.isEmpty()) return@LaunchedEffect
        if (viewMode == FileManagerViewMode.LIST) {
            listState.scrollToItem(0)
        } else {
            gridState.scrollToItem(0)
        }
        // The pause serves the same purpose as above: the first item must be composed and carry
        // firstEntryFocusRequester before it can take focus.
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
        // The weight lets the selection bar below stay on screen however long the list is.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // Missing access is checked before emptiness, so a folder that cannot be read is never
            // reported as empty.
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
                    // A row's key is the joined keys of its entries, so any shift in the chunking
                    // gives the affected rows new keys.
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
                            // The last row is padded with empty weighted boxes so its cells keep a
                            // quarter of the width. For example, 2 entries get 2 fillers.
                            repeat(4 - rowItems.size) {
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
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
