/*
 * Loops forever over pointer events, and on every event that touches a pressed pointer it shows
 * focus frames and raises a shared activity counter.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Jede Geste-Bewegung zählt als frische HOME-Aktivität. */
internal suspend fun AwaitPointerEventScope.watchHomeActivity(
    globalFocusController: GlobalFocusController,
    homeActivityGeneration: MutableIntState,
) {
    while (true) {
        // The Final pass sees each event only after the earlier passes have handled it.
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Checking previousPressed as well includes the release event, so one tap raises the
        // counter at least twice.
        if (event.changes.any { it.pressed || it.previousPressed }) {
            globalFocusController.showFocusFrames()
            homeActivityGeneration.intValue =
                homeActivityGeneration.intValue + 1
        }
    }
}
