/*
 * Renders the body of a dialog for naming a camera group: a title, a text field bound to the
 * caller's name state, an optional error line, and Cancel and Save buttons. The caller owns both
 * states, so the text and the error survive recomposition. The caller also supplies the validation
 * and save callbacks. Any edit clears the shown error. Save either passes the trimmed name to
 * onSave or stores the returned message so that it shows under the field.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

@Composable
internal fun ColumnScope.CameraGroupNameDialogContent(
    title: String,
    fieldFocusRequester: FocusRequester,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    onCancel: () -> Unit,
    validate: (String) -> String?,
    onSave: (String) -> Unit
) {
    Text(
        text = title,
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall
    )
    val name = nameState.value
    CameraTextField(
        value = name,
        onValueChange = {
            nameState.value = it
            errorState.value = null
        },
        label = stringResource(R.string.grid_group_name_label),
        modifier = Modifier.padding(top = 18.dp),
        focusRequester = fieldFocusRequester,
        requestFocusOnMount = true
    )
    val error = errorState.value
    if (error != null) {
        Text(
            text = error,
            modifier = Modifier.padding(top = 12.dp),
            color = IMRed,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    val modifier = Modifier.fillMaxWidth().padding(top = 22.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        FocusedTextButton(
            text = stringResource(R.string.action_cancel),
            onClick = onCancel,
            modifier = Modifier.weight(1f)
        )
        FocusedTextButton(
            text = stringResource(R.string.camera_save_button),
            onClick = {
                val problem = validate(nameState.value)
                if (problem == null) {
                    onSave(nameState.value.trim())
                } else {
                    errorState.value = problem
                }
            },
            modifier = Modifier.weight(1f)
        )
    }
}
