/*
 * Draws the language picker inside the caller's column: a title, one full-width button per option
 * and a cancel button. Each option is a pair of a language tag and a display name. The tag is
 * compared with selectedLanguageTag to put a check mark on the current choice, and it is the value
 * passed to onSelected.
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
internal fun ColumnScope.LanguageSelectionContent(
    options: List<Pair<String, String>>,
    selectedLanguageTag: String,
    selectedFocusRequester: FocusRequester,
    onSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Text(
        text = stringResource(R.string.language_dialog_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
    )
    // The first option gets 18 dp of top spacing to set it apart from the title; later options get
    // 8 dp.
    options.forEachIndexed { index, (languageTag, languageName) ->
        val selected = languageTag == selectedLanguageTag
        // If no tag matches selectedLanguageTag, no button is given selectedFocusRequester.
        FocusedTextButton(
            text = if (selected) "✓  $languageName" else languageName,
            onClick = { onSelected(languageTag) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (index == 0) 18.dp else 8.dp),
            // Only the currently selected language receives initial focus.
            focusRequester = selectedFocusRequester.takeIf { selected },
        )
    }
    // Cancel only calls onDismiss and takes no focus requester.
    FocusedTextButton(
        text = stringResource(R.string.action_cancel),
        onClick = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
    )
}
