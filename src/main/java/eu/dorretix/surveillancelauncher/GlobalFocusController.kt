/*
 * Tracks whether focus frames are visible in Compose state, and counts focused targets so that
 * remote-key input can restore focus when no target holds it. Restorers are kept in insertion
 * order, and resetForNewView zeroes the counter but keeps them.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GlobalFocusController {
    var focusFramesVisible by mutableStateOf(false)
        private set

    private val restorers = mutableMapOf<Any, () -> Unit>()
    private var focusedTargetCount = 0

    fun onTouchInput() {
        focusFramesVisible = false
    }

    // When nothing holds focus, hand it back to the most recently registered target.
    fun onRemoteKeyInput() {
        focusFramesVisible = true
        if (focusedTargetCount <= 0) restorers.values.lastOrNull()?.invoke()
    }

    fun showFocusFrames() {
        focusFramesVisible = true
    }

    fun hideFocusFrames() {
        focusFramesVisible = false
    }

    fun resetForNewView() {
        focusFramesVisible = false
        focusedTargetCount = 0
    }

    fun reportFocusChange(focused: Boolean) {
        focusedTargetCount = if (focused) {
            focusedTargetCount + 1
        } else {
            (focusedTargetCount - 1).coerceAtLeast(0)
        }
    }

    fun registerRestorer(key: Any, action: () -> Unit) {
        // Removing the key first moves an existing key to the end, so re-registering makes it the
        // most recent.
        restorers.remove(key)
        restorers[key] = action
    }

    fun unregisterRestorer(key: Any) {
        restorers.remove(key)
    }

    fun restoreLastFocusExcluding(excludedKey: Any? = null) {
        restorers.entries.lastOrNull { it.key != excludedKey }?.value?.invoke()
    }
}
