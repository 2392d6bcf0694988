/*
 * Compose building blocks for editing camera groups: a focus-tracking modifier, a square icon
 * button whose glyphs are drawn on a canvas, and three dialogs (confirm, name entry, camera
 * assignment) plus the row used to pick a camera. Focus changes from the button and the row go
 * through globalOnFocusTransition, which reports them to LocalGlobalFocusController. Each dialog
 * remembers its own FocusRequester state and requests initial focus in a LaunchedEffect after
 * yield(), so the dialog content has been composed and the requester attached first. Dialog bodies
 * are delegated to the matching Content composables inside DialogSurface.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.yield

/**
 * composed is needed because remember and the CompositionLocal must be resolved per element.
 * wasFocused remembers the last state seen, so reportFocusChange fires only on a real gain or loss
 * and never twice for the same state, while onChanged still receives every callback, including
 * repeats with an unchanged value.
 */
fun Modifier.globalOnFocusTransition(onChanged: (Boolean) -> Unit = {}): Modifier = composed { val focusController = LocalGlobalFocusController.current; var wasFocused by remember { mutableStateOf(false) }; onFocusChanged { focusState -> if (focusState.isFocused != wasFocused) { wasFocused = focusState.isFocused; focusController.reportFocusChange(focusState.isFocused) }; onChanged(focusState.isFocused) } }

/**
 * Square action button: alpha drops to 0.32 when disabled, a border marks focus, and the glyph is
 * drawn at 58% of size, e.g. 24.dp gives a 13.92.dp icon.
 */
@Composable
fun GroupIconButton(icon: GroupActionIcon, label: String, modifier: Modifier = Modifier, size: Dp = 24.dp, enabled: Boolean = true, focusRequester: FocusRequester? = null, onFocusChanged: (Boolean) -> Unit = {}, onClick: () -> Unit) {

    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(8.dp)
    // The thick red frame depends on globalFocusFrameVisible for this button's focus, not on
    // isFocused directly.
    val showFocusFrame = globalFocusFrameVisible(isFocused)
    // Size, alpha and the optional focusRequester wrap the caller's modifier first, so they apply
    // to the whole framed box.
    val actionModifier = modifier.size(size = size).alpha(alpha = if (enabled) 1f else 0.32f).then(other = focusRequester?.let { requester -> Modifier.focusRequester(focusRequester = requester) } ?: Modifier)

    // indication = null removes the ripple, leaving the border (3.dp red versus 1.dp grey) as the
    // only focus and press cue.
    Box(modifier = actionModifier.background(color = IMNearBlack, shape = shape).border(width = if (showFocusFrame) 3.dp else 1.dp, color = if (showFocusFrame) IMRed else Color(0xFF4C5057), shape = shape).visibleFocusTarget(enabled).globalOnFocusTransition { hasFocus -> isFocused = hasFocus; onFocusChanged(hasFocus) }.clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick).semantics { contentDescription = label }, contentAlignment = Alignment.Center) { GroupActionIconGraphic(icon = icon, modifier = Modifier.size(size = size * 0.58f), color = Color.White) }
}

@Composable
fun GroupActionIconGraphic(icon: GroupActionIcon, modifier: Modifier = Modifier, color: Color = Color.White) {
    // Draws each glyph on a 24-by-24 grid scaled to the canvas; strokes are 2.2 grid units wide.
    Canvas(modifier = modifier) {
        // One grid unit from the shorter side: a 13.92.dp canvas gives 0.58.dp per unit. On a
        // non-square canvas the glyph keeps its shape and sits at the top-left.
        val unit = size.minDimension / 24f

        when (icon) {
            GroupActionIcon.Plus -> {
                drawLine(color = color, start = Offset(unit * 12f, unit * 4f), end = Offset(unit * 12f, unit * 20f), strokeWidth = unit * 2.2f, cap = StrokeCap.Round)
                drawLine(color = color, start = Offset(unit * 4f, unit * 12f), end = Offset(unit * 20f, unit * 12f), strokeWidth = unit * 2.2f, cap = StrokeCap.Round)
            }
            GroupActionIcon.Delete -> {
                // Trash can: lid bar, short handle above it, outlined body, then two inner slats
                // at 80% stroke width.
                drawLine(color = color, start = Offset(unit * 4f, unit * 6.5f), end = Offset(unit * 20f, unit * 6.5f), strokeWidth = unit * 2.2f, cap = StrokeCap.Round)
                drawLine(color = color, start = Offset(unit * 9.5f, unit * 3.5f), end = Offset(unit * 14.5f, unit * 3.5f), strokeWidth = unit * 2.2f, cap = StrokeCap.Round)
                drawRoundRect(color = color, topLeft = Offset(unit * 6f, unit * 8.5f), size = Size(unit * 12f, unit * 12.5f), cornerRadius = CornerRadius(unit * 1.6f), style = Stroke(width = unit * 2.2f))
                drawLine(color = color, start = Offset(unit * 10f, unit * 11.5f), end = Offset(unit * 10f, unit * 18f), strokeWidth = unit * 2.2f * 0.8f, cap = StrokeCap.Round)
                drawLine(color = color, start = Offset(unit * 14f, unit * 11.5f), end = Offset(unit * 14f, unit * 18f), strokeWidth = unit * 2.2f * 0.8f, cap = StrokeCap.Round)
            }
            GroupActionIcon.Edit -> {
                // Closed pencil outline from the tip at bottom-left up to the top-right end; the
                // butt-capped line drawn next marks the band across its upper part.
                val path = Path().apply { moveTo(unit * 15.5f, unit * 4.5f); lineTo(unit * 19.5f, unit * 8.5f); lineTo(unit * 9f, unit * 19f); lineTo(unit * 4.5f, unit * 19.5f); lineTo(unit * 5f, unit * 15f); close() }
                drawPath(path = path, color = color, style = Stroke(width = unit * 2.2f))
                drawLine(color = color, start = Offset(unit * 13f, unit * 7f), end = Offset(unit * 17f, unit * 11f), strokeWidth = unit * 2.2f, cap = StrokeCap.Butt)
            }
            GroupActionIcon.Dropdown -> {
                // Open chevron with no close(), so only two strokes are drawn.
                val path = Path().apply { moveTo(unit * 6f, unit * 9f); lineTo(unit * 12f, unit * 15f); lineTo(unit * 18f, unit * 9f) }
                drawPath(path = path, color = color, style = Stroke(width = unit * 2.2f, cap = StrokeCap.Round))
            }
        }
    }
}

@Composable
fun CameraGroupConfirmDialog(title: String, message: String, confirmText: String, onConfirm: () -> Unit, onCancel: () -> Unit) {

    val cancelButtonFocusRequester = remember { FocusRequester() }
    // requestFocus on a requester that is not yet attached fails, so yield first lets the dialog
    // compose. Initial focus goes to cancel, not confirm.
    LaunchedEffect(Unit) { yield(); cancelButtonFocusRequester.requestFocus() }

    Dialog(onDismissRequest = onCancel) {
        DialogSurface {
            CameraGroupConfirmDialogContent(title, message, confirmText, onConfirm, onCancel, cancelButtonFocusRequester)
        }
    }
}

@Composable
fun CameraGroupNameDialog(title: String, initialName: String, validate: (String) -> String?, onSave: (String) -> Unit, onCancel: () -> Unit) {

    // Keyed on nothing, so a changed initialName after the first composition is ignored while the
    // dialog stays open.
    val currentName = remember { mutableStateOf(initialName) }
    val validationError = remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) { yield(); focusRequester.requestFocus() }

    Dialog(onDismissRequest = onCancel) {
        DialogSurface {
            // Any edit clears the error, so a message only describes the text that was last
            // submitted. validate returns null for an acceptable name, or else the message to
            // show; onSave runs only on null, and the dialog stays open with the error otherwise.
            CameraGroupNameDialogContent(title, focusRequester, currentName, validationError, onCancel, validate, onSave)
        }
    }
}

@Composable
fun CameraAssignDialog(cameras: List<ConnectedCamera>, currentCameraId: String?, usageHint: (String) -> String?, onSelect: (String) -> Unit, onCancel: () -> Unit) {

    val lazyListState = rememberLazyListState()
    val anchorFocusRequester = remember { FocusRequester() }
    // One requester per camera, in the same order as itemsIndexed below, and rebuilt when the list
    // instance changes. The focus effect below is keyed on Unit and runs only once.
    val cameraRowFocusRequesters = remember(cameras) { cameras.map { FocusRequester() } }

    // Empty list: focus goes to the anchor, since no row exists to receive it.
    LaunchedEffect(Unit) { yield()
        if (cameras.isEmpty()) {
            anchorFocusRequester.requestFocus()
        }
        else { val currentTargetIndex = cameras.indexOfFirst { camera -> camera.id == currentCameraId }.coerceAtLeast(0)
            // The lazy list composes only visible rows, so the target row must be scrolled into
            // place and composed (the second yield) before its requester can take focus.
            lazyListState.scrollToItem(index = currentTargetIndex)
            yield()
            cameraRowFocusRequesters[currentTargetIndex].requestFocus()
        }
    }

    Dialog(onDismissRequest = onCancel) {
        DialogSurface {
            CameraAssignDialogContent(
                cameras, lazyListState, usageHint, currentCameraId, onSelect, onCancel,
                anchorFocusRequester, cameraRowFocusRequesters
            )
        }
    }
}

/**
 * One selectable camera row: the name fills the space left over and is ellipsized on one line, and
 * an optional status appears on the right.
 */
@Composable
internal fun CameraAssignRow(name: String, statusText: String?, isCurrent: Boolean, focusRequester: FocusRequester, onClick: () -> Unit) {

    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)

    // Border priority: focused gives 3.dp red, else the current camera gets a light grey 1.dp,
    // others dark grey. Unlike GroupIconButton, the frame follows raw focus. Padding comes after
    // clickable, so the padded area is clickable too.
    Row(modifier = Modifier.fillMaxWidth().focusRequester(focusRequester = focusRequester).focusProperties { canFocus = true }.background(color = IMBlack, shape = shape).border(width = if (isFocused) 3.dp else 1.dp, color = if (isFocused) IMRed else if (isCurrent) Color(0xFFB7BBC2) else Color(0xFF4C5057), shape = shape).globalOnFocusTransition { isFocused = it }.clickable(interactionSource = interactionSource, indication = null, onClick = onClick).semantics { contentDescription = name }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = Color.White,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
        // A null statusText drops the second Text entirely, so the name takes the whole width.
        if (statusText != null) {
            Text(
                text = statusText,
                modifier = Modifier.padding(start = 12.dp),
                color = Color(0xFF8C9199),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
