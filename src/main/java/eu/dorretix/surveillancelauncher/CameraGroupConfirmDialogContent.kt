/*
 * Renders the body of a confirmation dialog inside a caller's Column: a title, a message, then a
 * row holding cancel and confirm buttons. The caller supplies all text except the cancel label and
 * decides what each button does. Only the cancel button gets a focus requester, so the caller can
 * focus it.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CameraGroupConfirmDialogContent(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    cancelFocusRequester: FocusRequester
) {
    Text(
        text = title,
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        text = message,
        modifier = Modifier.padding(top = 14.dp),
        color = Color(0xFFD2D5DA),
        style = MaterialTheme.typography.bodyLarge
    )
    // Each button takes weight 1f, so the two split the row width equally after the 12dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        FocusedTextButton(
            text = stringResource(R.string.action_cancel),
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            focusRequester = cancelFocusRequester
        )
        // No focus requester is passed for confirm, so the caller cannot target it directly.
        FocusedTextButton(
            text = confirmText,
            onClick = onConfirm,
            modifier = Modifier.weight(1f)
        )
    }
}
