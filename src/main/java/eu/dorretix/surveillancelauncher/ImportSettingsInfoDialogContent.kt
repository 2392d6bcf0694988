/*
 * Shows a fixed informational dialog before a settings import: a title, a message from string
 * resources and a full-width OK button that calls onConfirm. It lays out like the export success
 * dialog, but it has no arguments to format. Focus on the button goes through the caller's
 * okFocusRequester.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ImportSettingsInfoDialogContent(
    onConfirm: () -> Unit,
    okFocusRequester: FocusRequester
) {
    Text(
        text = stringResource(R.string.settings_import_info_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier,
    )
    Text(
        text = stringResource(R.string.settings_import_info_message),
        style = MaterialTheme.typography.bodyLarge,
        color = Color(0xFFD2D5DA),
        modifier = Modifier.padding(top = 14.dp),
    )
    FocusedTextButton(
        text = stringResource(R.string.action_ok),
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
        focusRequester = okFocusRequester
    )
}
