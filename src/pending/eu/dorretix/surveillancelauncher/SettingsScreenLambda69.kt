package eu.dorretix.surveillancelauncher

/** Re-runs [VerticalCameraActionButton] with its captured arguments when its scope recomposes. */
class SettingsScreenLambda69(
    val icon: eu.dorretix.surveillancelauncher.CameraActionIcon,
    val label: kotlin.String,
    val onClick: () -> kotlin.Unit,
    val modifier: androidx.compose.ui.Modifier,
    val enabled: kotlin.Boolean,
    val focusRequester1: androidx.compose.ui.focus.FocusRequester,
    val focusRequester2: androidx.compose.ui.focus.FocusRequester,
    val focusRequester3: androidx.compose.ui.focus.FocusRequester,
    val focusRequester4: androidx.compose.ui.focus.FocusRequester,
    val focusRequester5: androidx.compose.ui.focus.FocusRequester,
    val onLongClick: () -> kotlin.Unit,
    val value1: kotlin.Int,
    val value2: kotlin.Int,
    val value3: kotlin.Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer,kotlin.Int,kotlin.Unit> {
    /**
     * The five FocusRequesters and the two () -> Unit callbacks are same-typed, so their
     * positional order must match VerticalCameraActionButton.
     */
    override operator fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: kotlin.Int) {
        // Bit 0 on value1 forces the restart. value3 is passed as captured, not through
        // updateChangedFlags.
        eu.dorretix.surveillancelauncher.VerticalCameraActionButton(icon, label, onClick, modifier, enabled, focusRequester1, focusRequester2, focusRequester3, focusRequester4, focusRequester5, onLongClick, composer, androidx.compose.runtime.updateChangedFlags(value1 or 1), androidx.compose.runtime.updateChangedFlags(value2), value3)
    }
}
