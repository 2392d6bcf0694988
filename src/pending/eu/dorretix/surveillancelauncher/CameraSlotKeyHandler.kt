package eu.dorretix.surveillancelauncher

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * D-pad navigation out of a camera slot. Only key-down events are consumed.
 */
private class CameraSlotKeyHandler(
    private val focusRequester: FocusRequester,
    private val camera: ConnectedCamera?,
    private val removeFocusRequester: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(p1: KeyEvent): Boolean {
        return when {
            p1.type == KeyEventType.KeyDown -> when (p1.key) {
                Key.DirectionUp -> {
                    focusRequester.requestFocus()
                    true
                }
                // In an empty slot the key is not consumed and keeps propagating.
                Key.DirectionRight -> camera?.let{
                    removeFocusRequester.requestFocus()
                    true
                } ?: false
                else -> false
            }
            else -> false
        }
    }

}
