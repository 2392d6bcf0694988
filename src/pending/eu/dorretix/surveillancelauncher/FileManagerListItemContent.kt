package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.io.File

/**
 * Content for one list row. items is what gets drawn, while entries decides which entry counts as
 * first; index must be within items.
 */
internal class FileManagerListItemContent(
    private val items: List<FileManagerEntry>,
    private val pendingReturnFocusPath: String?,
    private val returnFocusRequester: FocusRequester,
    private val entries: List<FileManagerEntry>,
    private val pendingFirstEntryFocusDirectory: String?,
    private val currentDirectory: File?,
    private val firstEntryFocusRequester: FocusRequester,
    private val selectionMode: Boolean,
    private val selectedPaths: Set<String>,
    private val onEntryClicked: (FileManagerEntry) -> Unit,
    private val onEntryLongPressed: (FileManagerEntry) -> Unit,
    private val onEntryFocused: (FileManagerEntry) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Return focus is checked first, so an entry that is both the return target and the first
        // entry gets returnFocusRequester.
        val focusModifier = if (entry.file.absolutePath == pendingReturnFocusPath) {
            Modifier.focusRequester(returnFocusRequester)
        } else if (entries.firstOrNull()?.file?.absolutePath == entry.file.absolutePath) {
            // First-entry focus attaches only when the pending directory matches the current one;
            // both being null also counts as a match.
            if (pendingFirstEntryFocusDirectory == currentDirectory?.absolutePath) {
                Modifier.focusRequester(firstEntryFocusRequester)
            } else {
                Modifier
            }
        } else {
            Modifier
        }
        FileManagerListEntry(
            entry = entry,
            selectionMode = selectionMode,
            selected = selectedPaths.contains(entry.file.absolutePath),
            onClick = { onEntryClicked(entry) },
            onLongClick = { onEntryLongPressed(entry) },
            onFocused = { onEntryFocused(entry) },
            modifier = focusModifier
        )
    }
}
