package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

/*
 * Grid card for a single file manager entry, with an optional selection
 * checkbox in its top-start corner.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileManagerGridEntry(
    entry: FileManagerEntry,
    modifier: Modifier = Modifier,
    showSelection: Boolean = false,
    checked: Boolean = false,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    onFocusGained: () -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(focused)
    val source = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)

    // Padding comes last, so the border, focus target and click area cover the whole 118dp card.
    Box(
        modifier = modifier
            .height(118.dp)
            .background(IMNearBlack, shape)
            .border(if (frameVisible) 3.dp else 1.dp, if (frameVisible) IMRed else Color(0xFF353535), shape)
            .visibleFocusTarget()
            .globalOnFocusChanged {
                focused = it
                // Only focus gain is reported. Losing focus just clears the frame state.
                if (it) onFocusGained()
            }
            .fileManagerLongOkPress(onLongPress)
            .combinedClickable(
                interactionSource = source,
                indication = null,
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FileManagerLargeIcon(fileManagerVisual(entry.file, entry.isDirectory))
            Spacer(Modifier.height(8.dp))
            Text(
                entry.file.name.ifBlank { entry.file.absolutePath },
                modifier = Modifier.alpha(hiddenEntryAlpha(entry.file)),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Declared after the Column so the checkbox draws on top of the icon and label.
        if (showSelection) {
            FileManagerSelectionCheckbox(
                checked = checked,
                modifier = Modifier.align(Alignment.TopStart),
            )
        }
    }
}

// Fires onLongPress once while the OK / center key is held down and repeating.
internal fun Modifier.fileManagerLongOkPress(onLongPress: () -> Unit): Modifier = composed {
    // Kept apart from the handler so the flag survives when onLongPress changes and the handler is
    // rebuilt.
    var longPressFired by remember { mutableStateOf(false) }
    val handler = remember(onLongPress) {
        { event: KeyEvent ->
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            when {
                !isOk -> false
                // Only auto-repeat KeyDowns (repeatCount above 0) count as a hold. The first
                // KeyDown falls through to else, so a short press still reaches the clickable.
                event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount > 0 -> {
                    if (!longPressFired) {
                        longPressFired = true
                        onLongPress()
                    }
                    true
                }
                // Consumes the release only after a long press, so the clickable never sees this
                // KeyUp and a long press does not also fire onClick.
                event.type == KeyEventType.KeyUp && longPressFired -> {
                    longPressFired = false
                    true
                }
                else -> false
            }
        }
    }
    // As a preview handler placed before combinedClickable in the chain, this sees OK key events
    // before the clickable does.
    onPreviewKeyEvent(handler)
}

@Composable
internal fun FileManagerSelectionCheckbox(
    checked: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(5.dp)
    Box(
        modifier = modifier
            .size(24.dp)
            .background(if (checked) IMRed else IMBlack, shape)
            .border(2.dp, if (checked) IMRed else Color(0xFFB7BBC2), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Canvas(Modifier.size(14.dp)) {
                val path = Path().apply {
                    // The points are fractions of the 14dp canvas. For example, the stroke starts
                    // at about (1.1dp, 7.7dp) and ends near (12.9dp, 2.1dp).
                    moveTo(size.width * 0.08f, size.height * 0.55f)
                    lineTo(size.width * 0.38f, size.height * 0.85f)
                    lineTo(size.width * 0.92f, size.height * 0.15f)
                }
                drawPath(path, Color.White, style = Stroke(2.5.dp.toPx()))
            }
        }
    }
}
