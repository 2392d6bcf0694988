/*
 * Supplies the look and focus behaviour shared by the launcher's dialogs: a dark card to lay
 * content on, text buttons that turn red while focused, a styled text field and a red error line.
 * Each interactive element registers as a visible focus target and reports focus through the
 * global focus callbacks, so D-pad users see where focus sits. Callers own the FocusRequesters and
 * pass them down, through DialogButtons or CameraTextField, to choose where focus starts.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive

/**
 * The dialogs' text button: a dark fill that turns red with a red frame while it has focus.
 */
@Composable
internal fun FocusedTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    // The same source is handed to TextButton, so its focus state is the button's real focus
    // rather than a separately tracked flag.
    val interactionSource = remember { MutableInteractionSource() }
    // The raw focus flag goes through globalFocusFrameVisible, and only its result drives the red
    // fill and the 3dp border below.
    val focused = globalFocusFrameVisible(interactionSource.collectIsFocusedAsState().value)
    // When enabled is false the disabled colours replace the container and content colours, but
    // the border still follows focused alone.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        shape = ButtonDefaults.shape,
        border = if (focused) BorderStroke(3.dp, IMRedActive) else null,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (focused) IMRed else Color(0xFF2A2E33),
            contentColor = Color.White,
            disabledContainerColor = Color(0xFF1E2125),
            disabledContentColor = Color(0xFF80858C),
        ),
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .visibleFocusTarget(enabled)
            // Only a gain is passed on: the settings rows remember the last focused row by it.
            .globalOnFocusChanged { if (it) onFocusChanged(true) },
    ) {
        Text(text = text, textAlign = TextAlign.Center)
    }
}

/**
 * Cancel and confirm side by side; a blank confirm text leaves only the cancel button.
 */
@Composable
internal fun DialogButtons(
    cancelText: String,
    confirmText: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    cancelFocusRequester: FocusRequester? = null,
    confirmFocusRequester: FocusRequester? = null,
) {
    // Both buttons carry weight 1f, so two buttons split the row equally and a lone cancel button
    // takes the full width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FocusedTextButton(
            text = cancelText,
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            focusRequester = cancelFocusRequester,
        )
        // Blank covers empty and whitespace-only text, so " " also hides confirm;
        // confirmFocusRequester is then never attached, and the caller should not request focus
        // through it.
        if (confirmText.isNotBlank()) {
            FocusedTextButton(
                text = confirmText,
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                enabled = confirmEnabled,
                focusRequester = confirmFocusRequester,
            )
        }
    }
}

/**
 * The dark rounded card that dialogs draw their content on.
 */
@Composable
internal fun DialogSurface(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after the background, so the 24dp inset lies inside the dark fill; the width
    // stops at 560dp, and children are spaced 12dp apart.
    Column(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .background(IMNearBlack, RoundedCornerShape(14.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Labelled text field of the camera dialogs; requestFocusOnMount focuses it when it first appears.
 */
@Composable
internal fun CameraTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    isPassword: Boolean = false,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    requestFocusOnMount: Boolean = false,
) {
    // A remembered fallback lets requestFocusOnMount work when the caller passes no requester.
    val requester = focusRequester ?: remember { FocusRequester() }
    // The password transformation only masks what is drawn; onValueChange still receives the plain
    // text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        enabled = enabled,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = IMRed,
            focusedLabelColor = IMRed,
            cursorColor = IMRed,
        ),
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .visibleFocusTarget(enabled)
            .globalOnFocusChanged(),
    )
    if (requestFocusOnMount) {
        // Keyed on the requester, the effect runs when it enters composition, not on each
        // recomposition.
        LaunchedEffect(requester) {
            // runCatching absorbs a failed request, for example when the requester is not attached
            // yet, and focus then stays where it was.
            runCatching { requester.requestFocus() }
        }
    }
}

/**
 * A dialog's error line in red.
 */
@Composable
internal fun ErrorText(message: String) {
    // The 10dp top padding adds to the parent's spacing, so inside DialogSurface the gap above the
    // error line is 12 + 10 = 22dp.
    Text(
        text = message,
        color = IMRedActive,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 10.dp),
    )
}
