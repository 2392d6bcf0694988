/*
 * Waits two seconds, then advances the shared Reolink attempt counter, but only if the stream is
 * still loading and no newer player generation or attempt has started since this call began.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Startet einen neuen Reolink-Versuch, falls der Stream nach 2 s noch lädt
 * und Player-Generation sowie Versuch unverändert sind.
 */
internal suspend fun cameraFullscreenReolinkRetry(
    activeGeneration: Int,
    activeReolinkAttempt: Int,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    reolinkAttempt: MutableIntState,
    streamLoading: MutableState<Boolean>,
) {
    delay(2_000L)
    // If either counter changed during the delay, a newer player or attempt owns the stream, so
    // this stale timer exits.
    if (
        activeGeneration != playerGeneration.intValue ||
        activeReolinkAttempt != reolinkAttempt.intValue
    ) return
    if (!streamLoading.value) return
    Log.i(
        "HomeScreen",
        "Vollbild: neuer Reolink-Versuch ${activeReolinkAttempt + 2} für ${camera.id}",
    )
    // With activeReolinkAttempt 0, the log says attempt 2 and the counter becomes 1, so the logged
    // number is always one above the stored value.
    reolinkAttempt.intValue = activeReolinkAttempt + 1
}
