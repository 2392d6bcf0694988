package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun readPlayerVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writePlayerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readStreamQuality(state: MutableState<FullscreenStreamQuality>): FullscreenStreamQuality {
    return state.value
}
private fun writeStreamQuality(state: MutableState<FullscreenStreamQuality>, quality: FullscreenStreamQuality) {
    state.value = quality
}

private fun readStreamLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeStreamLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}
private fun readStreamFailed(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeStreamFailed(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}

private fun readPlayerReportedFailure(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writePlayerReportedFailure(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}

private fun readPlayerGeneration(state: MutableIntState): Int {
    return state.intValue
}
private fun writePlayerGeneration(state: MutableIntState, generation: Int) {
    state.intValue = generation
}

private fun readReolinkAttempt(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Switches the fullscreen stream to quality by hiding the player, waiting, then showing it again
 * under a new generation.
 */
private fun switchTo(
    scope: CoroutineScope,
    streamQuality: MutableState<FullscreenStreamQuality>,
    playerVisible: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    streamLoading: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
    playerGeneration: MutableIntState,
    quality: FullscreenStreamQuality
) {
    // Nothing to do when this quality is already playing without a failure.
    if (quality == readStreamQuality(streamQuality) &&
        readPlayerVisible(playerVisible) &&
        !readStreamFailed(streamFailed)
    ) {
        return
    }

    // Loading is set and both failure flags are cleared first, so no earlier failure is shown
    // while the switch is pending.
    writeStreamLoading(streamLoading, true)
    writeStreamFailed(streamFailed, false)
    writePlayerReportedFailure(playerReportedFailure, false)
    writePlayerVisible(playerVisible, false)
    scope.launch {
        // Each call launches its own delayed switch and none cancels another, so several quick
        // calls all apply, in turn.
        delay(180)
        writeStreamQuality(streamQuality, quality)
        // The generation goes up before the player is shown again, for example from 3 to 4.
        // Callbacks still carrying 3 then fail the generation checks below.
        writePlayerGeneration(playerGeneration, readPlayerGeneration(playerGeneration) + 1)
        writePlayerVisible(playerVisible, true)
    }
}

internal fun onPlayerReady(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
) {
    // Callbacks from an older player generation are ignored.
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, false)
        writePlayerReportedFailure(playerReportedFailure, false)
        onSelect(camera.id)
    }
}

/**
 * A failure of the current generation is not shown as failed. Loading stays on while reolinkRetry
 * runs with the same generation and the unchanged retryCount.
 */
internal fun onPlayerFailure(
    generation: Int,
    scope: CoroutineScope,
    playerGeneration: MutableIntState,
    playerReportedFailure: MutableState<Boolean>,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    retryCount: Int,
    camera: ConnectedCamera,
    reolinkAttempt: MutableIntState,
) {
    if (generation == readPlayerGeneration(playerGeneration)) {
        writePlayerReportedFailure(playerReportedFailure, true)
        writeStreamLoading(streamLoading, true)
        writeStreamFailed(streamFailed, false)
        scope.launch {
            cameraFullscreenReolinkRetry(
                activeGeneration = generation,
                activeReolinkAttempt = retryCount,
                camera = camera,
                playerGeneration = playerGeneration,
                reolinkAttempt = reolinkAttempt,
                streamLoading = streamLoading
            )
        }
    }
}
/**
 * Has the same effect as onPlayerReady.
 */
private fun onPlayerReadyAfterFailure(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
) {
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, false)
        writePlayerReportedFailure(playerReportedFailure, false)
        onSelect(camera.id)
    }
}

/**
 * Unlike onPlayerFailure, this stops loading and marks the stream failed. The camera is still
 * passed to onSelect.
 */
internal fun onPlayerError(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
) {
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, true)
        onSelect(camera.id)
    }
}
