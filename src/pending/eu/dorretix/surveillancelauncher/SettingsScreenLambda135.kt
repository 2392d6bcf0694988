package eu.dorretix.surveillancelauncher

/** Re-runs [SnapshotRefineScreen] with its captured arguments when its scope recomposes. */
class SettingsScreenLambda135(
    val camera: eu.dorretix.surveillancelauncher.ConnectedCamera,
    val result: eu.dorretix.surveillancelauncher.CameraValidationResult,
    val flag1: kotlin.Boolean,
    val flag2: kotlin.Boolean,
    val flag3: kotlin.Boolean,
    val focusRequester1: androidx.compose.ui.focus.FocusRequester,
    val focusRequester2: androidx.compose.ui.focus.FocusRequester,
    val focusRequester3: androidx.compose.ui.focus.FocusRequester,
    val focusRequester4: androidx.compose.ui.focus.FocusRequester,
    val focusRequester5: androidx.compose.ui.focus.FocusRequester,
    val focusRequester6: androidx.compose.ui.focus.FocusRequester,
    val focusRequester7: androidx.compose.ui.focus.FocusRequester,
    val focusRequester8: androidx.compose.ui.focus.FocusRequester,
    val focusRequester9: androidx.compose.ui.focus.FocusRequester,
    val focusRequester10: androidx.compose.ui.focus.FocusRequester,
    val onSelect: kotlin.jvm.functions.Function1<eu.dorretix.surveillancelauncher.TopBarAction, kotlin.Unit>,
    val onAction1: () -> kotlin.Unit,
    val onAction2: () -> kotlin.Unit,
    val onAction3: () -> kotlin.Unit,
    val onAction4: () -> kotlin.Unit,
    val onAction5: () -> kotlin.Unit,
    val onAction6: () -> kotlin.Unit,
    val onAction7: () -> kotlin.Unit,
    val value1: kotlin.Int,
    val value2: kotlin.Int,
    val value3: kotlin.Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer,kotlin.Int,kotlin.Unit> {
    /**
     * Positional order must mirror SnapshotRefineScreen's parameters. The three Booleans, ten
     * FocusRequesters and seven onAction lambdas share types, so a swap within any group compiles
     * silently and attaches focus or callbacks to the wrong control.
     */
    override operator fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: kotlin.Int) {
        // Bit 0 is forced on value1 alone, so the restart always runs. All three flag words here
        // pass through updateChangedFlags; no raw word follows.
        eu.dorretix.surveillancelauncher.SnapshotRefineScreen(camera, result, flag1, flag2, flag3, focusRequester1, focusRequester2, focusRequester3, focusRequester4, focusRequester5, focusRequester6, focusRequester7, focusRequester8, focusRequester9, focusRequester10, onSelect, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, composer, androidx.compose.runtime.updateChangedFlags(value1 or 1), androidx.compose.runtime.updateChangedFlags(value2), androidx.compose.runtime.updateChangedFlags(value3))
    }
}
