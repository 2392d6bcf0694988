package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CameraSlotAssignFocusHandler(
    private val focused: MutableState<Boolean>,
    private val assignFocusRequester: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(p1: KeyEvent): Boolean {
        return when {
            // Only Down, and only while focused, jumps to the assign control.
            focused.value &&
                p1.type == KeyEventType.KeyDown &&
                p1.key == Key.DirectionDown ->
                runCatching {
                    assignFocusRequester.requestFocus()
                }.isSuccess
            else -> false
        }
    }

}
