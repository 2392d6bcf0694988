/*
 * Scrolls legal text back by one step, stopping at the top.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.ScrollState

internal suspend fun scrollLegalBackward(scrollState: ScrollState, stepPx: Int) {
    val target = (scrollState.value - stepPx).coerceAtLeast(0)
    scrollState.scrollTo(target)
}
