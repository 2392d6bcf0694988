package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

// Draws one storage or folder source as a bordered, clickable row with an icon and a label.
@Composable
internal fun FileManagerSourceRow(
    source: FileManagerSource,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Set only by the globalOnFocusChanged callback below, and it decides whether the focus frame
    // is drawn.
    var focused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(focused)
    // Remembered so the same source survives recomposition. With indication set to null there is
    // no press ripple, so only the border and background show state.
    val interactionSource = remember { MutableInteractionSource() }
    // Shared by background and border so their corners line up.
    val shape = RoundedCornerShape(10.dp)
    // Background and border come before padding so they cover the padded area. Border priority:
    // 3dp red while the frame is visible, else 1dp grey when selected, else none.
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
        // The flag is true only for STORAGE sources, while both kinds use the FOLDER visual.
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
