package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Content for one grid row. Each element of items is a row of entries, padded to four equal-width
 * cells.
 */
internal class FileManagerGridRowContent(
    private val items: List<List<FileManagerEntry>>,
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
        // Rows are expected to hold at most four entries; repeat with a negative count does
        // nothing, so a longer row gets no spacers.
        val rowItems = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { entry ->
                val focusModifier = if (entry.file.absolutePath == pendingReturnFocusPath) {
                    Modifier.focusRequester(returnFocusRequester)
                } else if (entries.firstOrNull()?.file?.absolutePath == entry.file.absolutePath) {
                    if (pendingFirstEntryFocusDirectory == currentDirectory?.absolutePath) {
                        Modifier.focusRequester(firstEntryFocusRequester)
                    } else {
                        Modifier
                    }
                } else {
                    Modifier
                }
                FileManagerGridEntry(
                    entry = entry,
                    selectionMode = selectionMode,
                    selected = selectedPaths.contains(entry.file.absolutePath),
                    onClick = { onEntryClicked(entry) },
                    onLongClick = { onEntryLongPressed(entry) },
                    onFocused = { onEntryFocused(entry) },
                    modifier = Modifier
                        .weight(1f)
                        .then(focusModifier)
                )
            }
            // Pad short rows so every cell keeps the width of a four-column grid
            repeat(4 - rowItems.size) {
                // With spacedBy(10.dp), four cells leave three 30dp of gaps; a row of three gets
                // one spacer, so each cell stays (width - 30dp) / 4.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
