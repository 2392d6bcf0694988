/*
 * Renders the body of a stream-profile picker into the caller's Column: a title, a height-capped
 * scrolling list with one button per profile, and a cancel button. Content is a ColumnScope
 * extension, so it can only be called inside a column's scope, which supplies the outer layout.
 * Clicking a profile button passes that profile to onSelect, and cancel calls onDismiss. The
 * optional initialFocus requester is attached only to the first profile's button.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class CameraStreamProfilePickerContent(
    private val onDismiss: () -> Unit,
    private val profiles: List<CameraStreamProfile>,
    private val onSelect: (CameraStreamProfile) -> Unit,
    private val initialFocus: FocusRequester?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = stringResource(R.string.camera_profile_dialog_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The list sits 16 dp below the title and spaces buttons 8 dp apart. Its scroll state is
        // remembered here, so the scroll position is kept across recompositions of this Content.
        Column(
            modifier =
                Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    // Long profile lists scroll once they exceed this height.
                    .heightIn(max = 390.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Index 0 gets initialFocus and every later index gets null, so at most one button
            // holds the requester. An empty profiles list emits no buttons and leaves initialFocus
            // unattached, with only cancel remaining.
            profiles.forEachIndexed { index, profile ->
                FocusedTextButton(
                    text = profile.displayName,
                    onClick = { onSelect(profile) },
                    modifier = Modifier.fillMaxWidth(),
                    focusRequester = if (index == 0) initialFocus else null,
                )
            }
        }

        // Cancel is emitted after the scrolling column, so it stays below the list however many
        // profiles there are.
        FocusedTextButton(
            text = stringResource(R.string.action_cancel),
            onClick = onDismiss,
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
        )
    }
}
