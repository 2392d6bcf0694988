package eu.dorretix.surveillancelauncher

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Closes the drawer, then hands focus back to the page: after a short delay the last page focus
 * target is restored (the drawer's own "drawer_last_focus" restorer is skipped) and listeners
 * learn through AppDrawerController that the drawer has closed.
 */
internal fun closeDrawerAndRestorePageFocus(
    scope: CoroutineScope,
    drawerState: DrawerState,
    focusController: GlobalFocusController
) {
    scope.launch {
        drawerState.close()
        delay(50L)
        focusController.restoreLastFocusExcluding("drawer_last_focus")
        AppDrawerController.notifyClosed()
    }
}

// Readers of the drawer items' focus flags, which the sheet writes and the key handler reads.
internal fun readHomeItemFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readPurchaseItemFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readAppsItemFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readFileManagerItemFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readSettingsItemFocused(state: MutableState<Boolean>): Boolean = state.value

internal fun readLegalItemFocused(state: MutableState<Boolean>): Boolean = state.value

/**
 * Position of the focused group item in the drawer, or null when no group item has focus.
 */
internal fun readFocusedGroupIndex(state: MutableState<Int?>): Int? = state.value
