/*
 * Scrolls legal text forward by one step, never past the scroll state's maximum.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.ScrollState

internal suspend fun scrollLegalForward(scrollState: ScrollState, stepPx: Int) {
    val target = (scrollState.value + stepPx).coerceAtMost(scrollState.maxValue)
    scrollState.scrollTo(target)
}
