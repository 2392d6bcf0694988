/*
 * Draws a clickable card for TV remote navigation whose border shows focus. A remembered
 * interaction source is written by the focusable modifier and read back as focus state, which
 * globalFocusFrameVisible filters before the Surface decides whether to draw the red frame.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive

@Composable
fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable () -> Unit
) {
    // Remembered so the same source survives recomposition; focusable reports focus into it and
    // collectIsFocusedAsState reads it back.
    val interactionSource = remember { MutableInteractionSource() }
    // The raw focus flag passes through globalFocusFrameVisible, so the frame depends on that
    // function's result and not only on whether this card holds focus.
    val isFocused = globalFocusFrameVisible(interactionSource.collectIsFocusedAsState().value)
    // Enforces at least 48 by 48 dp, and hands the shared interaction source to focusable at the
    // end of the chain.
    val frameModifier = modifier
        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
        .visibleFocusTarget()
        .globalOnFocusChanged()
        .focusable(interactionSource = interactionSource)

    // Active cards fill with IMRedActive instead of IMNearBlack; the 3 dp IMRed border is drawn
    // only while isFocused, otherwise there is none.
    Surface(
        modifier = frameModifier,
        onClick = onClick,
        shape = ButtonDefaults.shape,
        color = if (active) IMRedActive else IMNearBlack,
        contentColor = Color.White,
        border = if (isFocused) BorderStroke(3.dp, IMRed) else null
    ) {
        // The padding sits inside the Surface, so it stays within the border and the clickable
        // area.
        Box(modifier = Modifier.padding(contentPadding)) {
            content()
        }
    }
}
