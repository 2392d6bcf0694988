/*
 * Wraps drawer content in a full-size box that, whenever focus enters it while the drawer is open,
 * sends focus to the last remembered drawer item, or to the home item if none is stored.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged

@Composable
fun AppDrawerContent(
    drawerState: DrawerState,
    homeItem: FocusRequester,
    lastDrawerFocusRequester: MutableState<FocusRequester?>,
    content: @Composable () -> Unit
) {
    // When the open drawer gains focus, move it to the last focused drawer item (or the home item).
    val restoreFocus = remember(drawerState) {
        { focusState: FocusState ->
            if (drawerState.isOpen && focusState.hasFocus) {
                (lastDrawerFocusRequester.value ?: homeItem).requestFocus()
                Unit
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().onFocusChanged(restoreFocus)
    ) {
        content()
    }
}
