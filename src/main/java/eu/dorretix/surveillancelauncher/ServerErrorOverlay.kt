/*
 * Shows a server error message as a dark rounded card near the top of the screen, with a thin red
 * strip along the card's top edge. It calls onExpired once the same message, source and reason
 * have stayed on screen for ten seconds. Source and reason are never displayed; they only act as
 * keys for the timer.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.delay

@Composable
fun ServerErrorOverlay(
    message: String,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier,
    source: String = "Unknown",
    reason: String = "unspecified",
) {
    // Hide the overlay automatically after ten seconds
    LaunchedEffect(message, source, reason) {
        // Changing message, source or reason cancels this coroutine and starts a fresh ten-second
        // wait. Leaving composition also cancels it, so onExpired never fires in that case.
        delay(10_000L)
        onExpired()
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Card and strip share the card's width, so the strip ends at the card's edges.
        Box(modifier = Modifier.width(IntrinsicSize.Max)) {
            // The card is drawn first and sets the width of the enclosing Box. Long messages wrap
            // once the card reaches 720 dp.
            Box(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .background(IMNearBlack, RoundedCornerShape(10.dp))
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = message,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // This strip is drawn after the card, so it sits over the card's top edge.
            // fillMaxWidth takes the width set by the card, and the 3 dp top padding is the
            // strip's only height.
            Box(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .background(IMRed, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                    .padding(top = 3.dp),
            )
        }
    }
}
