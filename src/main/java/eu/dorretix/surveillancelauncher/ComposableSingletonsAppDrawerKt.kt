/*
 * Holds two fixed composable lambdas that each draw a localized label in white text: one for the
 * drawer's home entry and one for the license purchase button.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

object ComposableSingletonsAppDrawerKt {
    
    internal val drawerHomeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.drawer_home), color = Color.White)
    }

    internal val purchaseButtonLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.license_purchase_button), color = Color.White)
    }
}
