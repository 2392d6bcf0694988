/*
 * Receives Unit signals as a Flow collector and reacts to each one only while the phase is MAIN.
 * On a reset it wipes the transition, fullscreen, prompt, selection and focus states that the
 * caller shares with other code, then moves the phase back to STARTUP.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

// While in the main phase, clears transient navigation state and returns to the startup phase.
internal class ResetOnMainCollector(
    private val phase: MutableState<SurveillancePhase>,
    private val transitionRunning: MutableState<Boolean>,
    private val pendingTransitionAction: MutableState<(suspend () -> Unit)?>,
    private val pendingFullscreenCameraId: MutableState<String?>,
    private val pendingFullscreenReady: MutableState<CompletableDeferred<Unit>?>,
    private val fullscreenCameraId: MutableState<String?>,
    private val fullscreenFromGroup: MutableState<Boolean>,
    private val showLauncherPrompt: MutableState<Boolean>,
    private val destination: MutableState<SurveillanceDestination>,
    private val startupSelection: MutableState<StartupSelection>,
    private val focusedCameraId: MutableState<String?>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Emissions in any other phase are ignored, so repeated signals after a reset do nothing
        // until MAIN is entered again.
        if (phase.value != SurveillancePhase.MAIN) return
        transitionRunning.value = false
        pendingTransitionAction.value = null
        pendingFullscreenCameraId.value = null
        pendingFullscreenReady.value = null
        fullscreenCameraId.value = null
        fullscreenFromGroup.value = false
        showLauncherPrompt.value = false
        destination.value = SurveillanceDestination.HOME
        // The camera list is emptied, but the grid layout of the current selection is kept.
        startupSelection.value = StartupSelection(emptyList(), startupSelection.value.gridLayout)
        focusedCameraId.value = null
        // Phase is written last, so every other state is already cleared before anything reacting
        // to the phase change sees STARTUP.
        phase.value = SurveillancePhase.STARTUP
    }
}
