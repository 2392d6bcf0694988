package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

@Composable
internal fun FileManagerSelectionBar(
    selectedCount: Int,
    onFocusChanged: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onExit: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Delete, Copy and Move need at least one selected item; Exit stays enabled so the mode can be
    // left with zero selected.
    val hasSelection = selectedCount > 0
    // hasFocus reports true while any button inside the bar has focus, not only the bar itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, shape)
            .border(1.dp, Color(0xFF505050), shape)
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight gives the count text only the width the buttons leave, and it ellipsizes there so
        // the buttons keep their full size.
        Text(
            text = stringResource(R.string.file_manager_selection_count, selectedCount),
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.DELETE,
            text = stringResource(R.string.file_manager_action_delete),
            description = stringResource(R.string.file_manager_selection_delete),
            enabled = hasSelection,
            onClick = onDelete,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.COPY,
            text = stringResource(R.string.file_manager_action_copy),
            description = stringResource(R.string.file_manager_selection_copy),
            enabled = hasSelection,
            onClick = onCopy,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.MOVE,
            text = stringResource(R.string.file_manager_action_move),
            description = stringResource(R.string.file_manager_selection_move),
            enabled = hasSelection,
            onClick = onMove,
        )
        // A null icon gives a text-only button.
        FileManagerSelectionBarButton(
            icon = null,
            text = stringResource(R.string.file_manager_selection_exit),
            description = stringResource(R.string.file_manager_selection_exit),
            enabled = true,
            onClick = onExit,
        )
    }
}

@Composable
private fun FileManagerSelectionBarButton(
    icon: FileManagerSelectionIcon?,
    text: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The frame follows the shared focus-frame rule rather than raw focus alone, so the thicker
    // red border may stay hidden even while this button holds focus.
    val frameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.40f)
            .background(IMBlack, shape)
            .border(
                width = if (frameVisible) 3.dp else 1.dp,
                color = if (frameVisible) IMRed else Color(0xFF505050),
                shape = shape,
            )
            .visibleFocusTarget(enabled)
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                contentDescription = description
            }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The spacer goes with the icon, so text-only buttons get no leading gap.
        if (icon != null) {
            FileManagerSelectionIconCanvas(icon)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            softWrap = false,
        )
    }
}
