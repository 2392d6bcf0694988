package eu.dorretix.surveillancelauncher

/** Re-runs [SettingsMenuDialog] with its captured arguments when its scope recomposes. */
class SettingsScreenLambda117(
    val items: List<eu.dorretix.surveillancelauncher.LocationItem>,
    val onSelect: kotlin.jvm.functions.Function1<eu.dorretix.surveillancelauncher.LocationItem, kotlin.Unit>,
    val onValueChange: kotlin.jvm.functions.Function1<kotlin.Float, kotlin.Unit>,
    val onTextChange: kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>,
    val onDismiss: () -> kotlin.Unit,
    val content: kotlin.jvm.functions.Function2<androidx.compose.ui.Modifier, androidx.compose.runtime.Composer, kotlin.Unit>,
    val modifier: androidx.compose.ui.Modifier,
    val enabled: kotlin.Boolean,
    val checked: kotlin.Boolean,
    val onAction1: () -> kotlin.Unit,
    val onAction2: () -> kotlin.Unit,
    val onAction3: () -> kotlin.Unit,
    val onAction4: () -> kotlin.Unit,
    val onSelectLabel: kotlin.jvm.functions.Function1<eu.dorretix.surveillancelauncher.PresetChoice, kotlin.Unit>,
    val onAction5: () -> kotlin.Unit,
    val info: eu.dorretix.surveillancelauncher.AppUpdateInfo,
    val onAction6: () -> kotlin.Unit,
    val count: kotlin.Int,
    val onAction7: () -> kotlin.Unit,
    val onAction8: () -> kotlin.Unit,
    val onAction9: () -> kotlin.Unit,
    val onAction10: () -> kotlin.Unit,
    val flag: kotlin.Boolean,
    val value1: kotlin.Int,
    val value2: kotlin.Int,
    val value3: kotlin.Int,
    val value4: kotlin.Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer,kotlin.Int,kotlin.Unit> {
    /**
     * Arguments are passed by position in the exact order of SettingsMenuDialog's parameters. Many
     * captures share a type, such as the ten onAction lambdas and the Int flag words, so swapping
     * two still compiles but wires the wrong callback or flag.
     */
    override operator fun invoke(composer: androidx.compose.runtime.Composer, changedFlags: kotlin.Int) {
        // Only value1 gets bit 0 set, which forces this restart to run instead of skipping. value2
        // and value3 go through updateChangedFlags, while value4 is passed exactly as captured.
        eu.dorretix.surveillancelauncher.SettingsMenuDialog(items, onSelect, onValueChange, onTextChange, onDismiss, content, modifier, enabled, checked, onAction1, onAction2, onAction3, onAction4, onSelectLabel, onAction5, info, onAction6, count, onAction7, onAction8, onAction9, onAction10, flag, composer, androidx.compose.runtime.updateChangedFlags(value1 or 1), androidx.compose.runtime.updateChangedFlags(value2), androidx.compose.runtime.updateChangedFlags(value3), value4)
    }
}
