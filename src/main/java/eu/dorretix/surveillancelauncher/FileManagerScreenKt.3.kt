package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

// Focusable icon button whose icon is a grid or a list depending on the view mode.
@Composable
internal fun FileManagerViewButton(
    mode: FileManagerViewMode,
    active: Boolean,
    label: String,
    onClick: () -> Unit
) {

    // Focus target
    var focused by remember { mutableStateOf(false) }
    // focused records the focus callback, but whether the frame shows is decided by
    // globalFocusFrameVisible.
    val showFocus = globalFocusFrameVisible(focused)
    // Clickable gets no indication, so focus and presses show only through the border.
    val interactionSource = remember { MutableInteractionSource() }

    val shape = RoundedCornerShape(9.dp)

    // Background comes before border so the frame draws over the fill. The border is 3 dp red
    // while the frame shows, 1 dp grey when only active, and absent otherwise.
    val finalModifier = Modifier
        .size(42.dp)
        .background(
            color = if (active) IMNearBlack else Color.Transparent,
            shape = shape
        )
        .border(
            width = if (showFocus) 3.dp else if (active) 1.dp else 0.dp,
            color = if (showFocus) IMRed else Color(0xFF505050),
            shape = shape
        )
        .visibleFocusTarget()
        .globalOnFocusChanged { focused = it }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
        .semantics { contentDescription = label }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {

        Canvas(modifier = Modifier.size(22.dp)) {

            if (mode == FileManagerViewMode.GRID) {
                // 2x2 squares separated by a gap of 13% of the icon size
                val gap = size.minDimension * 0.13f
                // Two cells plus one gap exactly fill the shorter side. At 100 px the gap is 13
                // and each cell is 43.5, so the second cell spans 56.5 to 100.
                val cell = (size.minDimension - gap) / 2f

                repeat(2) { r ->
                    repeat(2) { c ->
                        drawRect(
                            color = Color.White,
                            topLeft = Offset(c * (cell + gap), r * (cell + gap)),
                            size = Size(cell, cell)
                        )
                    }
                }
            } else {
                // Lines sit at one, two and three fifths of the height. On the 22 dp canvas that
                // is 4.4, 8.8 and 13.2 dp from the top.
                val lineSpacing = size.height / 5f

                repeat(3) { i ->
                    val y = lineSpacing * (i + 1)
                    drawLine(
                        color = Color.White,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }
}
