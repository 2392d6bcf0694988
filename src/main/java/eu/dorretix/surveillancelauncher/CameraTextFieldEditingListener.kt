package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Watches pointer events on the Initial pass and marks the field as editing on the first press. */
private class CameraTextFieldEditingListener(
    private val editing: MutableState<Boolean>,
) {
    suspend fun AwaitPointerEventScope.listen() {
        do {
            // The Initial pass sees the press before the child handlers in the Main pass can
            // consume it.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            if (event.changes.any { it.pressed }) {
                editing.value = true
                // Stops after the first press, so later events are never observed and editing is
                // only ever set to true here.
                return
            }
        } while (true)
    }
}
