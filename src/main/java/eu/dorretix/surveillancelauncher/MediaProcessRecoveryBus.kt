/*
 * Recovery requests travel through a flow with no replay and a single buffer slot that drops the
 * oldest value. Because of this, tryEmit never suspends, rapid requests collapse, and collectors
 * only see requests made after they subscribe.
 */
package eu.dorretix.surveillancelauncher

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * A non-replaying event bus that signals requests to recover media playback.
 */
object MediaProcessRecoveryBus {
    private val mutableRecoveryEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val recoveryEvents: SharedFlow<Unit> = mutableRecoveryEvents

    fun requestRecovery() {
        mutableRecoveryEvents.tryEmit(Unit)
    }
}
