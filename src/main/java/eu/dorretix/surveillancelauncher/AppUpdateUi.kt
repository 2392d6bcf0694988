/*
 * Draws the modal dialogs for the app update flow in Compose: an offer to install a new version, a
 * spinner while a check runs, an up-to-date notice, and a download progress view. Each dialog
 * catches the system back action and turns off outside-click dismissal. Closing is left to the
 * callbacks and to the caller, which stops composing the dialog. The offer and up-to-date dialogs
 * move focus to a button shortly after they appear, so a D-pad user can act at once. The shared
 * private button draws a red ring when focused and hands left/right keys to callbacks that move
 * focus to its sibling button.
 */
package eu.dorretix.surveillancelauncher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.delay

/**
 * Offers the update. allowSkip controls the skip button, the back action and dismissal all at
 * once; skipPermanently only picks the skip button's label, and onSkip is called either way.
 */
@Composable
internal fun AppUpdateAvailableDialog(
    updateInfo: AppUpdateInfo,
    allowSkip: Boolean,
    skipPermanently: Boolean,
    onInstall: () -> Unit,
    onSkip: () -> Unit
) {
    // One requester per button, so each button's left/right handler can move focus directly to the
    // other.
    val installFocus = remember { FocusRequester() }
    val skipFocus = remember { FocusRequester() }

    // Stays enabled even when skipping is not allowed, so back is still consumed and does nothing
    // instead of reaching the screen behind.
    BackHandler(enabled = true) {
        if (allowSkip) onSkip()
    }

    // Keyed on versionCode, so focus is requested again if a different version is offered while
    // the dialog is shown. The 100 ms wait gives the dialog content time to be placed, so the
    // requester is attached to the install button before it is used.
    LaunchedEffect(updateInfo.versionCode) {
        delay(100)
        installFocus.requestFocus()
    }

    // Dismissal by back goes through onSkip only when skipping is allowed; taps outside never
    // dismiss.
    Dialog(
        onDismissRequest = { if (allowSkip) onSkip() },
        properties = DialogProperties(
            dismissOnBackPress = allowSkip,
            dismissOnClickOutside = false
        )
    ) {
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth()
                .background(IMNearBlack, RoundedCornerShape(20.dp))
                .border(1.dp, Color(0xFF6E737B), RoundedCornerShape(20.dp))
                .padding(28.dp)
        ) {
            Text(
                stringResource(R.string.app_update_available_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )

            // The version code is passed as the format argument of the message string.
            Text(
                stringResource(R.string.app_update_available_message, updateInfo.versionCode),
                color = Color(0xFFD2D5DA),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 14.dp)
            )

            // Both buttons have weight 1f, so with skip present each takes half the row; without
            // it, install fills the row.
            Row(
                Modifier.fillMaxWidth().padding(top = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With exactly two buttons, both left and right from skip go to install, so focus
                // wraps either way.
                if (allowSkip) {
                    AppUpdateActionButton(
                        text = stringResource(
                            if (skipPermanently) R.string.app_update_skip
                            else R.string.app_update_later
                        ),
                        focusRequester = skipFocus,
                        onNavigateLeft = { installFocus.requestFocus() },
                        onNavigateRight = { installFocus.requestFocus() },
                        onClick = onSkip,
                        modifier = Modifier.weight(1f)
                    )
                }

                // When skip is absent the arrow handlers do nothing, but the button still consumes
                // the key, so focus stays on install.
                AppUpdateActionButton(
                    text = stringResource(R.string.app_update_install),
                    focusRequester = installFocus,
                    onNavigateLeft = { if (allowSkip) skipFocus.requestFocus() },
                    onNavigateRight = { if (allowSkip) skipFocus.requestFocus() },
                    onClick = onInstall,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Has no callbacks and no control that closes it; it stays until the caller stops composing it.
 */
@Composable
fun AppUpdateCheckingDialog() {
    // An empty handler swallows back, so the check cannot be left from here.
    BackHandler(enabled = true) {}

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Row(
            Modifier.widthIn(min = 360.dp)
                .background(IMNearBlack, RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF6E737B), RoundedCornerShape(18.dp))
                .padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.width(32.dp).height(32.dp),
                color = IMRed,
                strokeWidth = 3.dp
            )
            Text(
                stringResource(R.string.app_update_checking),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Its only exit is the OK button through onConfirm, because back and outside taps are both
 * ignored.
 */
@Composable
fun AppUpdateUpToDateDialog(onConfirm: () -> Unit) {
    val okFocus = remember { FocusRequester() }

    BackHandler(enabled = true) {}

    // Keyed on Unit, so focus is requested once each time the dialog enters composition, after the
    // same 100 ms wait used by the offer dialog.
    LaunchedEffect(Unit) {
        delay(100)
        okFocus.requestFocus()
    }

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth()
                .background(IMNearBlack, RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF6E737B), RoundedCornerShape(18.dp))
                .padding(28.dp)
        ) {
            Text(
                stringResource(R.string.app_update_up_to_date_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                stringResource(R.string.app_update_up_to_date_message),
                color = Color(0xFFD2D5DA),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 14.dp)
            )

            // A single button has no neighbour, so the arrow callbacks are no-ops; the keys are
            // still consumed and focus stays on OK.
            AppUpdateActionButton(
                text = stringResource(R.string.action_ok),
                focusRequester = okFocus,
                onNavigateLeft = {},
                onNavigateRight = {},
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp)
            )
        }
    }
}

/**
 * Shows the progress of a running update and offers no way to leave or interact; it reflects
 * whatever state the caller passes on each recomposition.
 */
@Composable
internal fun AppUpdateDownloadDialog(state: AppUpdateDownloadState) {
    BackHandler(enabled = true) {}

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // Clamps out-of-range progress so the bar and the percentage agree, for example 1.3
        // becomes 1.0 and -0.2 becomes 0.0.
        val p = state.progress.coerceIn(0f, 1f)

        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth()
                .background(IMNearBlack, RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF6E737B), RoundedCornerShape(18.dp))
                // Swallow all key input while the update is running
                .onPreviewKeyEvent { true }
                .padding(28.dp)
        ) {
            Text(
                stringResource(R.string.app_update_progress_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )

            // The when is used as a value over the step enum, so it must cover every constant; a
            // new step will not compile until it gets a label here.
            val stepText = when (state.step) {
                AppUpdateDownloadStep.PREPARING ->
                    stringResource(R.string.app_update_step_preparing)
                AppUpdateDownloadStep.DOWNLOADING ->
                    stringResource(R.string.app_update_step_downloading)
                AppUpdateDownloadStep.VERIFYING ->
                    stringResource(R.string.app_update_step_verifying)
                AppUpdateDownloadStep.PREPARING_INSTALLATION ->
                    stringResource(R.string.app_update_step_preparing_installation)
            }

            Text(
                stepText,
                color = Color(0xFFD2D5DA),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 14.dp)
            )

            LinearProgressIndicator(
                progress = p,
                modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
                color = IMRed
            )

            // The percentage is truncated, not rounded: p = 0.456 gives 45.6, shown as 45. The
            // clamp keeps it within 0 to 100.
            Text(
                stringResource(
                    R.string.app_update_progress_percent,
                    (100f * p).toInt().coerceIn(0, 100)
                ),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }
}

/**
 * Focusable, clickable button shared by the dialogs. The pressed indication is turned off, so the
 * focus border is its only visual state, and D-pad left/right are redirected to the caller's
 * callbacks.
 */
@Composable
private fun AppUpdateActionButton(
    text: String,
    focusRequester: FocusRequester,
    onNavigateLeft: () -> Unit,
    onNavigateRight: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Set through globalOnFocusChanged and read when building the border, so a focus change
    // recomposes the button with a 3 dp red or 1 dp grey outline.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Remembered so the clickable keeps the same interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .background(IMBlack, shape)
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) IMRed else Color(0xFF6E737B),
                shape
            )
            .focusRequester(focusRequester)
            .globalOnFocusChanged { focused = it }
            .visibleFocusTarget()
            // Left/right D-pad moves focus between the dialog buttons
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events reach this check; key-up and all other keys return false
                // and pass on unchanged.
                when (event.key) {
                    // Returning true even when the callback does nothing stops the default focus
                    // search from moving focus out of the dialog's buttons.
                    Key.DirectionLeft -> {
                        onNavigateLeft()
                        true
                    }
                    Key.DirectionRight -> {
                        onNavigateRight()
                        true
                    }
                    else -> false
                }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            )
            .semantics { contentDescription = text }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label is also set as the content description above, so accessibility services
        // announce the same text.
        Text(text, color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}
