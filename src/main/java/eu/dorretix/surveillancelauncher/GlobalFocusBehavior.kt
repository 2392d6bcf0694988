/*
 * Compose helpers that feed touch, key and focus events into one shared GlobalFocusController.
 * GlobalFocusBehavior creates the controller, provides it to its content, calls resetForNewView
 * whenever viewKey changes, and reports pointer presses and key-downs before any child handles
 * them. Children register focus restorers with RegisterGlobalFocusRestorer, report focus gains and
 * losses through globalOnFocusChanged, and read focusFramesVisible through
 * globalFocusFrameVisible. visibleFocusTarget decides whether a node may take focus.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.toSize

/**
 * Outside GlobalFocusBehavior, readers get a default controller that this file's input handlers
 * never notify.
 */
internal val LocalGlobalFocusController = staticCompositionLocalOf { GlobalFocusController() }

/**
 * False by default, so focus is allowed unless an ancestor provides true.
 */
internal val LocalPageFocusLocked = staticCompositionLocalOf { false }

@Composable
internal fun GlobalFocusBehavior(
    viewKey: Any,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Kept across recompositions; a new viewKey resets this controller rather than replacing it.
    val focusController = remember { GlobalFocusController() }

    // Runs on first composition and again each time viewKey changes.
    LaunchedEffect(viewKey) {
        focusController.resetForNewView()
    }

    CompositionLocalProvider(LocalGlobalFocusController provides focusController) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .pointerInput(focusController) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees events before children, so a touch is still
                            // counted when a child consumes it; nothing is consumed here.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Down, pressed drags and release all match; hover moves, with neither
                            // flag set, do not.
                            if (event.changes.any { it.pressed || it.previousPressed }) {
                                focusController.onTouchInput()
                            }
                        }
                    }
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        focusController.onRemoteKeyInput()
                    }
                    // Returning false passes the key on to focused children, so this handler only
                    // observes.
                    false
                },
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
internal fun RegisterGlobalFocusRestorer(
    key: Any,
    focusRequester: FocusRequester,
    enabled: Boolean = true
) {
    val focusController = LocalGlobalFocusController.current

    // Because enabled is a key, toggling it disposes the effect and registers again, or leaves the
    // restorer unregistered.
    DisposableEffect(focusController, key, focusRequester, enabled) {
        if (enabled) {
            focusController.registerRestorer(key) {
                // requestFocus can throw when the requester is not attached to a focus node.
                try {
                    focusRequester.requestFocus()
                } catch (_: Throwable) {
                    // A failed focus request is ignored.
                }
            }
        }
        // Runs even when enabled was false, so a restorer under this key is removed either way.
        onDispose { focusController.unregisterRestorer(key) }
    }
}

@Composable
internal fun globalFocusFrameVisible(enabled: Boolean): Boolean =
    if (enabled) LocalGlobalFocusController.current.focusFramesVisible else false

internal fun Modifier.globalOnFocusChanged(
    onChanged: (Boolean) -> Unit = {}
): Modifier = composed {
    val focusController = LocalGlobalFocusController.current
    // Per node, the last state sent to the controller.
    var wasFocused by remember { mutableStateOf(false) }
    onFocusChanged { state ->
        // Only a change is counted: every node first reports "unfocused" when it appears, which
        // would count a focus off that the focused node still holds.
        if (state.isFocused != wasFocused) {
            wasFocused = state.isFocused
            focusController.reportFocusChange(state.isFocused)
        }
        onChanged(state.isFocused)
    }
}

/**
 * Lets the node take focus only while it is enabled, lies visibly inside the window and the
 * page focus is not locked.
 */
internal fun Modifier.visibleFocusTarget(enabled: Boolean = true): Modifier = composed {
    val view = LocalView.current
    val pageFocusLocked = LocalPageFocusLocked.current
    // Starts as enabled so the node can take focus before its first layout reports bounds.
    var visibleInWindow by remember { mutableStateOf(enabled) }

    onGloballyPositioned { coordinates ->
        // Not clipped by scrolling parents: a row scrolled just out of its list but still in the
        // window can take focus, which scrolls it in.
        val bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize())
        // With a 1080-pixel-wide view, a node whose left edge is at 1080 or whose right edge is at
        // 0 counts as off-window.
        visibleInWindow = enabled &&
            bounds.width > 0f &&
            bounds.height > 0f &&
            bounds.right > 0f &&
            bounds.bottom > 0f &&
            bounds.left < view.width &&
            bounds.top < view.height
    }.focusProperties {
        // Re-read whenever visibleInWindow or the lock changes.
        canFocus = enabled && visibleInWindow && !pageFocusLocked
    }
}
