/*
 * Shows the confirmation after a settings export: a title, then the exported file name and the
 * storage location, each inserted into its own formatted string resource, and a full-width OK
 * button. The OK button is the only control and it calls onConfirm, so closing the dialog is left
 * to the caller. The caller supplies okFocusRequester and decides when to request focus on that
 * button.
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
internal fun ColumnScope.ExportSettingsSuccessDialogContent(
    fileName: String,
    storageLocation: String,
    onConfirm: () -> Unit,
    okFocusRequester: FocusRequester,
) {
    Text(
        text = stringResource(R.string.settings_export_success_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier,
    )
    // The two detail lines share one text colour and style, and only their top padding differs.
    Text(
        text = stringResource(
            R.string.settings_export_success_file_name,
            fileName
        ),
        style = MaterialTheme.typography.bodyLarge,
        color = Color(0xFFD2D5DA),
        modifier = Modifier.padding(top = 16.dp),
    )
    Text(
        text = stringResource(
            R.string.settings_export_success_location,
            storageLocation
        ),
        style = MaterialTheme.typography.bodyLarge,
        color = Color(0xFFD2D5DA),
        modifier = Modifier.padding(top = 10.dp),
    )
    FocusedTextButton(
        text = stringResource(R.string.action_ok),
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
        focusRequester = okFocusRequester
    )
}
