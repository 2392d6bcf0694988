package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

// Error screen shown when a fullscreen stream fails to load; offers switching to the
// substream (when the mainstream failed and a substream exists) and going back home.
@Composable
internal fun FullscreenStreamError(
    isMainstream: Boolean,
    hasSubstream: Boolean,
    firstActionFocusRequester: FocusRequester,
    secondActionFocusRequester: FocusRequester,
    onSelectSubstream: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(IMBlack)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The title names whichever stream failed; the help text below is the same for both.
        Text(
            text = stringResource(
                if (isMainstream) R.string.fullscreen_mainstream_load_failed
                else R.string.fullscreen_substream_load_failed
            ),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.fullscreen_stream_failure_help),
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The substream action appears only when the mainstream failed and a substream exists.
            // Otherwise firstActionFocusRequester is attached to nothing, so initial focus should
            // go to secondActionFocusRequester.
            if (isMainstream && hasSubstream) {
                FullscreenErrorAction(
                    text = stringResource(R.string.fullscreen_load_substream),
                    requester = firstActionFocusRequester,
                    onClick = onSelectSubstream,
                )
            }
            FullscreenErrorAction(
                text = stringResource(R.string.fullscreen_back_to_home),
                requester = secondActionFocusRequester,
                onClick = onBack,
            )
        }
    }
}

@Composable
private fun FullscreenErrorAction(
    text: String,
    requester: FocusRequester,
    onClick: () -> Unit,
) {
    // Written only by globalOnFocusChanged below; starts false, so the thin grey border shows
    // until focus arrives.
    var focused by remember { mutableStateOf(false) }
    // Remembered so clickable keeps one interaction source across recompositions.
    val focusInteractionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    // Border width and colour follow this derived flag rather than raw `focused`, so the frame
    // shows only when it allows.
    val globalFocusFrameVisible = globalFocusFrameVisible(focused)

    // Order matters: focusRequester comes before visibleFocusTarget and clickable so the requester
    // reaches this box's focus target. Padding comes last, so it sits inside the background and
    // border.
    Box(
        modifier = Modifier
            .focusRequester(requester)
            .background(Color(0xFF16191D), shape)
            .border(
                width = if (globalFocusFrameVisible) 3.dp else 1.dp,
                color = if (globalFocusFrameVisible) IMRed else Color(0xFF6E737B),
                shape = shape,
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = focusInteractionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) { contentDescription = text }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}
