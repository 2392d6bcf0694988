package eu.dorretix.surveillancelauncher

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class SettingsScreen17FocusLambda11(
    private val `$connectBtnFocusRequester`: FocusRequester,
    private val `$hasFamilyAuthorizationApp`: Boolean,
    private val `$storedAuthMode`: Boolean,
    private val `$encryptionBtnFocusRequester`: FocusRequester,
    private val `$defaultCameraFocusRequesters`: FocusRequester,
    private val `$frameIntervalFocusRequester`: FocusRequester,
) : Function1<Any?, Any?> {
    /**
     * Arguments follow applyFocusA's parameter order, which differs from Lambda21's, so don't
     * reorder. A non-FocusProperties argument throws ClassCastException.
     */
    override operator fun invoke(p0: Any?): Any? =
        SettingsScreen17Focus.applyFocusA(`$connectBtnFocusRequester`, `$hasFamilyAuthorizationApp`, `$storedAuthMode`, `$encryptionBtnFocusRequester`, `$defaultCameraFocusRequesters`, `$frameIntervalFocusRequester`, p0 as FocusProperties)
}
