package eu.dorretix.surveillancelauncher

internal fun cameraSlotLambda79(
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    // Reading the state's value inside composition subscribes the caller to recomposition when it
    // changes.
    return focusedDelegate.value
}

private fun cameraSlotLambda80(
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    isFocused: Boolean,
) {
    focusedDelegate.value = isFocused
}

private fun cameraSlotLambda82(
    hasSeenStreamDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return hasSeenStreamDelegate.value
}

private fun cameraSlotLambda83(
    hasSeenStreamDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    hasSeenStreamDelegate.value = value
}

private fun cameraSlotLambda88(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamLoadingDelegate.value
}

private fun cameraSlotLambda89(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamLoadingDelegate.value = value
}

private fun cameraSlotLambda91(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamFailedDelegate.value
}

private fun cameraSlotLambda92(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamFailedDelegate.value = value
}

private fun cameraSlotLambda94(
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
): Int {
    // Each player callback captures a generation and compares it with this value by equality.
    // Changing the value makes every earlier callback a no-op.
    return playerGenerationDelegate.intValue
}

private fun cameraSlotLambda97(
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Long {
    return lastStreamActivityNanosDelegate.value
}

private fun cameraSlotLambda98(
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    value: Long,
) {
    lastStreamActivityNanosDelegate.value = value
}

private fun cameraSlotLambda100(
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
): Int {
    return reolinkRetryAttemptDelegate.intValue
}

private fun cameraSlotLambda101(
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
    value: Int,
) {
    reolinkRetryAttemptDelegate.intValue = value
}

private fun cameraSlotLambda107Lambda106(
    onCameraFocused: (String) -> Unit,
    camera: ConnectedCamera,
    useFixedSlotRatio: () -> Unit,
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    focused: Boolean,
): Unit {
    // The flag is written before onCameraFocused runs, so the state is already current inside that
    // callback. Losing focus only clears the flag and reports nothing.
    cameraSlotLambda80(focusedDelegate, focused)
    if (focused) {
        onCameraFocused(camera.id)
        useFixedSlotRatio()
    }
    return Unit
}

private fun cameraSlotLambda113Lambda112(
    useFixedSlotRatio: () -> Unit,
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    inView: Boolean,
): Unit {
    // This shares the focus flag, so leaving view clears it without calling onCameraFocused.
    cameraSlotLambda80(focusedDelegate, inView)
    if (inView) useFixedSlotRatio()
    return Unit
}

private fun cameraSlotLambda147Lambda121Lambda120(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
): Unit {
    // Callbacks from a player of an older generation are ignored
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        // System.nanoTime is monotonic, so this stamp only makes sense as a difference from
        // another nanoTime value. Wall-clock changes cannot shift it.
        cameraSlotLambda98(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
        // Clearing both flags together marks the current player as streaming. A later failure
        // callback from the same generation sets the failed flag again.
        cameraSlotLambda89(streamLoadingDelegate, false)
        cameraSlotLambda92(streamFailedDelegate, false)
        // Within this file, the retry-attempt state gets 0 only here, once the current player has
        // reported activity.
        cameraSlotLambda101(reolinkRetryAttemptDelegate, 0)
    }
    return Unit
}

private fun cameraSlotLambda147Lambda123Lambda122(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    // The generation check means a replaced player that fails late cannot mark its successor as
    // failed.
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        cameraSlotLambda89(streamLoadingDelegate, false)
        // Loading is cleared before failed is set, so the slot shows a failure rather than a
        // spinner.
        cameraSlotLambda92(streamFailedDelegate, true)
    }
    return Unit
}

private fun cameraSlotLambda147Lambda125Lambda124(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Unit {
    // This callback only refreshes the activity stamp. It leaves the loading and failed flags as
    // they are.
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        cameraSlotLambda98(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
    }
    return Unit
}

private fun cameraSlotLambda147Lambda127Lambda126(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        cameraSlotLambda98(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
        cameraSlotLambda89(streamLoadingDelegate, false)
        cameraSlotLambda92(streamFailedDelegate, false)
    }
    return Unit
}

private fun cameraSlotLambda147Lambda129Lambda128(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        cameraSlotLambda89(streamLoadingDelegate, false)
        cameraSlotLambda92(streamFailedDelegate, true)
    }
    return Unit
}

private fun cameraSlotLambda147Lambda131Lambda130(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Unit {
    if (generation == cameraSlotLambda94(playerGenerationDelegate)) {
        cameraSlotLambda98(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
    }
    return Unit
}

private fun cameraSlotLambda147Lambda146Lambda135(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamLoadingDelegate.value
}

private fun cameraSlotLambda147Lambda146Lambda136(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamLoadingDelegate.value = value
}

private fun cameraSlotLambda147Lambda146Lambda138(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamFailedDelegate.value
}

private fun cameraSlotLambda147Lambda146Lambda139(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamFailedDelegate.value = value
}
