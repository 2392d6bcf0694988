package eu.dorretix.surveillancelauncher

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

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
    // The background follows raw focus, while the border follows focusFrameVisible.
    var focused by remember { mutableStateOf(false) }
    val focusFrameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(8.dp)
    // Tracks focus and notifies the caller whenever the row gains it.
    val focusChanged = remember(onFocus) {
        { isFocused: Boolean ->
            focused = isFocused
            // Fires only when focus is gained, never on loss.
            if (isFocused) onFocus()
        }
    }
    // Modifier order matters: background and border come before padding so they cover the whole
    // row including its inner spacing. The click handlers come after the focus modifiers, and with
    // no ripple, focus is shown only by the background and frame.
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
        // Weight 1 gives the name all leftover width, so the size text stays visible and long
        // names are ellipsized. A root path such as "/" has an empty name, so the absolute path is
        // shown instead.
        Text(
            text = entry.file.name.ifBlank { entry.file.absolutePath },
            modifier = Modifier.weight(1f).alpha(hiddenEntryAlpha(entry.file)),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Directories show no size. File.length() returns 0 for a missing file and reads the file
        // system on every recomposition.
        if (!entry.isDirectory) {
            val context = LocalContext.current
            Text(
                text = Formatter.formatFileSize(context, entry.file.length()),
                color = Color.LightGray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
