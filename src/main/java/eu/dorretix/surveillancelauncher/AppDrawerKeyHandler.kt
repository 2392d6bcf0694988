/*
 * Works as a (KeyEvent) -> Boolean callback that returns true when it consumes a key. Home and
 * Back close the drawer, and arrow keys move focus along a fixed map: a column of the home item
 * and group items, and a row of apps, file manager and settings, with purchase and legal items
 * reached from it. The current item is read from the passed MutableState flags and group index,
 * and focus moves go through the matching FocusRequesters.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves focus between the drawer items with the D-pad while the drawer is open.
internal class AppDrawerKeyHandler(
    private val onHomeRequested: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val fileManagerItem: FocusRequester,
    private val settingsItem: FocusRequester,
    private val appsItem: FocusRequester,
    private val groupItems: List<FocusRequester>,
    private val homeItem: FocusRequester,
    private val lastItemAboveBottom: FocusRequester,
    private val restrictedMode: Boolean,
    private val purchaseItem: FocusRequester,
    private val firstItemBelowGroups: FocusRequester,
    private val legalItem: FocusRequester,
    private val focusController: GlobalFocusController,
    private val appsItemFocusedState: MutableState<Boolean>,
    private val fileManagerItemFocusedState: MutableState<Boolean>,
    private val legalItemFocusedState: MutableState<Boolean>,
    private val purchaseItemFocusedState: MutableState<Boolean>,
    private val settingsItemFocusedState: MutableState<Boolean>,
    private val focusedGroupIndexState: MutableState<Int?>,
    private val homeItemFocusedState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events return false, so only the press acts and the release is left for other
        // handlers.
        if (keyEvent.type != KeyEventType.KeyDown) {
            return false
        }

        when {
            // Home is checked before the drawer-open test, so it runs the callback and closes the
            // drawer whether or not the drawer is open; close() suspends, hence the coroutine.
            keyEvent.key == Key.Home -> {
                onHomeRequested()
                scope.launch {
                    drawerState.close()
                }
                return true
            }

            // Back is consumed only while the drawer is open, and closing hands focus back to the
            // page through the focus controller.
            keyEvent.key == Key.Back && drawerState.isOpen -> {
                closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                return true
            }

            // With the drawer closed, every remaining key returns false so the page's own handling
            // gets it.
            !drawerState.isOpen -> {
                return false
            }

            // Right walks the row apps to file manager to settings; from settings, legal, purchase
            // or a group item it closes the drawer and restores page focus.
            keyEvent.key == Key.DirectionRight -> {
                when {
                    readAppsItemFocused(appsItemFocusedState) -> fileManagerItem.requestFocus()
                    readFileManagerItemFocused(fileManagerItemFocusedState) -> settingsItem.requestFocus()
                    readLegalItemFocused(legalItemFocusedState) ||
                        readPurchaseItemFocused(purchaseItemFocusedState) ->
                        closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                    else -> closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                }
                return true
            }

            // From any item other than settings or file manager, Left moves nothing but is still
            // consumed.
            keyEvent.key == Key.DirectionLeft -> {
                when {
                    readSettingsItemFocused(settingsItemFocusedState) -> fileManagerItem.requestFocus()
                    readFileManagerItemFocused(fileManagerItemFocusedState) -> appsItem.requestFocus()
                }
                return true
            }

            keyEvent.key == Key.DirectionUp -> {
                val currentGroupIndex = readFocusedGroupIndex(focusedGroupIndexState)
                when {
                    // Up from group i goes to group i-1; from index 0, getOrNull(-1) is null and
                    // focus goes to the home item.
                    currentGroupIndex != null -> {
                        (groupItems.getOrNull(currentGroupIndex - 1) ?: homeItem).requestFocus()
                    }

                    readPurchaseItemFocused(purchaseItemFocusedState) -> {
                        lastItemAboveBottom.requestFocus()
                    }

                    readLegalItemFocused(legalItemFocusedState) -> {
                        fileManagerItem.requestFocus()
                    }

                    // Up from the row goes to the purchase item in restricted mode, otherwise to
                    // lastItemAboveBottom.
                    readAppsItemFocused(appsItemFocusedState) ||
                        readFileManagerItemFocused(fileManagerItemFocusedState) ||
                        readSettingsItemFocused(settingsItemFocusedState) -> {
                        (
                            if (restrictedMode) {
                            purchaseItem
                        } else {
                            lastItemAboveBottom
                        }
                        ).requestFocus()
                    }
                }
                // Arrow keys return true even when no branch matched, for example Up on the home
                // item, so the event stops here.
                return true
            }

            keyEvent.key == Key.DirectionDown -> {
                val currentGroupIndex = readFocusedGroupIndex(focusedGroupIndexState)
                when {
                    // Home is tested before the group index; with an empty groupItems, Down from
                    // home goes straight to firstItemBelowGroups.
                    readHomeItemFocused(homeItemFocusedState) -> {
                        (groupItems.firstOrNull() ?: firstItemBelowGroups).requestFocus()
                    }

                    // With 3 groups, Down from index 2 finds getOrNull(3) null and focus goes to
                    // firstItemBelowGroups.
                    currentGroupIndex != null -> {
                        (groupItems.getOrNull(currentGroupIndex + 1) ?: firstItemBelowGroups).requestFocus()
                    }

                    readPurchaseItemFocused(purchaseItemFocusedState) -> {
                        appsItem.requestFocus()
                    }

                    readAppsItemFocused(appsItemFocusedState) ||
                        readFileManagerItemFocused(fileManagerItemFocusedState) ||
                        readSettingsItemFocused(settingsItemFocusedState) -> {
                        legalItem.requestFocus()
                    }
                }
                return true
            }
        }

        // Other keys on an open drawer, such as Enter, are not consumed, so the focused item can
        // handle them.
        return false
    }
}
