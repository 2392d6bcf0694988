/*
 * Renders the body of an app-chooser dialog: a title, a prompt, one framed row per choice with its
 * icon and label, and a cancel button. The choices and focusRequesters lists are matched by index.
 * Clicking a row passes its choice to onSelect, while cancel calls onDismiss.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

internal class SettingsAppChooserDialogContent(
    private val title: String,
    private val onDismiss: () -> Unit,
    private val choices: List<SettingsAppChoice>,
    private val focusRequesters: List<FocusRequester>,
    private val onSelect: (SettingsAppChoice) -> Unit,
) {
    @Composable
    operator fun invoke(dialogSurface: ColumnScope) = with(dialogSurface) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
        )
        Text(
            text = stringResource(R.string.settings_choose_app),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFFB7BBC2),
        )
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // focusRequesters is indexed by each choice's position, so it needs at least as many
            // entries as choices; a shorter list throws IndexOutOfBoundsException during
            // composition.
            choices.forEachIndexed { index, choice ->
                var focused by remember(choice.packageName, choice.activityName, choice.intentAction) {
                    mutableStateOf(false)
                }
                // The raw focus flag goes through globalFocusFrameVisible, and that result, not
                // focused itself, picks between the 3 dp IMRed border and the 1 dp grey one.
                val visibleFocus = globalFocusFrameVisible(focused)
                val shape = RoundedCornerShape(10.dp)
                // Border and background come before the trailing padding, so the 14 dp and 12 dp
                // insets sit inside the framed, filled area, and the whole row takes focus and
                // clicks.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequesters[index])
                        .focusProperties {
                            // Links rows for D-pad moves: with three choices, row 0 gets only down
                            // to 1, row 1 gets up to 0 and down to 2, and row 2 gets only up to 1.
                            if (index > 0) up = focusRequesters[index - 1]
                            if (index < focusRequesters.lastIndex) down = focusRequesters[index + 1]
                        }
                        .border(
                            if (visibleFocus) 3.dp else 1.dp,
                            if (visibleFocus) IMRed else Color(0xFF6E737B),
                            shape,
                        )
                        .background(IMBlack, shape)
                        .visibleFocusTarget()
                        .globalOnFocusChanged { focused = it }
                        .clickable { onSelect(choice) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is a Drawable, so it is shown through a platform ImageView; the
                    // drawable is set in factory, which runs when the view is created.
                    AndroidView(
                        factory = { context ->
                            android.widget.ImageView(context).apply {
                                setImageDrawable(choice.icon)
                                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                            }
                        },
                        modifier = Modifier.size(32.dp),
                    )
                    Text(
                        text = choice.label,
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color.White,
                    )
                }
            }
        }
        // Only the cancel action is wired here: the second label is empty and its callback does
        // nothing.
        DialogButtons(
            stringResource(R.string.action_cancel),
            "",
            onDismiss,
            {},
            false,
        )
    }
}
