package eu.dorretix.surveillancelauncher

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class SettingsScreen17FocusLambda21(
    private val `$hasFamilyAuthorizationApp`: Boolean,
    private val `$storedAuthMode`: Boolean,
    private val `$connectBtnFocusRequester`: FocusRequester,
    private val `$encryptionBtnFocusRequester`: FocusRequester,
    private val `$defaultCameraFocusRequesters`: FocusRequester,
    private val `$frameIntervalFocusRequester`: FocusRequester,
) : Function1<Any?, Any?> {
    /**
     * Arguments follow applyFocusB's parameter order, which differs from Lambda11's, so don't
     * reorder. A non-FocusProperties argument throws ClassCastException.
     */
    override operator fun invoke(p0: Any?): Any? =
        SettingsScreen17Focus.applyFocusB(`$hasFamilyAuthorizationApp`, `$storedAuthMode`, `$connectBtnFocusRequester`, `$encryptionBtnFocusRequester`, `$defaultCameraFocusRequesters`, `$frameIntervalFocusRequester`, p0 as FocusProperties)
}
