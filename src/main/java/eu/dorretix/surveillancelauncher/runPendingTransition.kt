/*
 * Switches the phase back to the main phase, then runs and clears any queued transition action.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal suspend fun runPendingTransition(
    phase: MutableState<SurveillancePhase>,
    pendingTransitionAction: MutableState<(suspend () -> Unit)?>
) {
    phase.value = SurveillancePhase.MAIN
    // The phase is already the main phase when the action runs; with nothing queued, this does
    // nothing.
    pendingTransitionAction.value?.invoke()
    // Cleared after running so a later call does not repeat it; if the action throws, it stays
    // queued.
    pendingTransitionAction.value = null
}
