/*
 * Provides two fixed composable text slots for a crash recovery screen, a title and a
 * continue-button label, both in the theme's default text color.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsStartupScreenKt {
    
    /**
     * The RowScope receiver lets this lambda be passed where a Row-scoped content slot is
     * expected, such as a Material button's content.
     */
    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.crash_recovery_continue))
    }

    internal val crashRecoveryTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.crash_recovery_title))
    }
}
