package eu.dorretix.surveillancelauncher

/** Re-runs [SettingsScreen] with its captured arguments when its scope recomposes. */
class SettingsScreenLambda5(
    val items: List<eu.dorretix.surveillancelauncher.LocationItem>,
    val map: Map<eu.dorretix.surveillancelauncher.LocationItem, eu.dorretix.surveillancelauncher.PresetChoice>,
    val set: Set<kotlin.String>,
    val flag: kotlin.Boolean,
    val focusRequester1: androidx.compose.ui.focus.FocusRequester,
    val focusRequester2: androidx.compose.ui.focus.FocusRequester,
    val focusRequester3: androidx.compose.ui.focus.FocusRequester,
    val onSelect: kotlin.jvm.functions.Function1<eu.dorretix.surveillancelauncher.ConnectedCamera, kotlin.Unit>,
    val onAction1: () -> kotlin.Unit,
    val onAction2: () -> kotlin.Unit,
    val content1: kotlin.jvm.functions.Function2<androidx.compose.ui.Modifier, androidx.compose.runtime.Composer, kotlin.Unit>,
    val content2: kotlin.jvm.functions.Function2<androidx.compose.ui.Modifier, androidx.compose.runtime.Composer, kotlin.Unit>,
    val onValue1: kotlin.jvm.functions.Function1<kotlin.Any, kotlin.Unit>,
    val onValue2: kotlin.jvm.functions.Function1<kotlin.Any, kotlin.Unit>,
    val onAction3: () -> kotlin.Unit,
    val modifier: androidx.compose.ui.Modifier,
    val value1: kotlin.Int,
    val value2: kotlin.Int,
    val value3: kotlin.Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer,kotlin.Int,kotlin.Unit> {
    /**
     * Order must match SettingsScreen's parameters. The pairs content1/content2 and
     * onValue1/onValue2, and the three FocusRequesters, are same-typed and would swap without a
     * compile error.
     */
    override operator fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: kotlin.Int) {
        // value1 gets bit 0 set to force the restart, value2 goes through updateChangedFlags, and
        // value3 is passed unchanged.
        eu.dorretix.surveillancelauncher.SettingsScreen(items, map, set, flag, focusRequester1, focusRequester2, focusRequester3, onSelect, onAction1, onAction2, content1, content2, onValue1, onValue2, onAction3, modifier, composer, androidx.compose.runtime.updateChangedFlags(value1 or 1), androidx.compose.runtime.updateChangedFlags(value2), value3)
    }
}
