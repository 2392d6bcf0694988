/*
 * Works as a (KeyEvent) -> Boolean callback that does the leftward focus move itself and falls
 * back to opening the drawer.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.material3.DrawerState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the drawer when Left is pressed and focus cannot move further left.
internal class AppDrawerLeftKeyHandler(
    private val drawerState: DrawerState,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val homeItem: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (
            keyEvent.type != KeyEventType.KeyDown ||
            keyEvent.key != Key.DirectionLeft ||
            !drawerState.isClosed
        ) {
            return false
        }

        // moveFocus both performs the move and reports it, so true means focus already went left.
        if (!focusManager.moveFocus(FocusDirection.Left)) {
            scope.launch {
                drawerState.open()
                // Runs only after the suspending open() returns.
                homeItem.requestFocus()
            }
        }
        // Consumed in both cases, since the move or the drawer opening has already acted on it.
        return true
    }
}
