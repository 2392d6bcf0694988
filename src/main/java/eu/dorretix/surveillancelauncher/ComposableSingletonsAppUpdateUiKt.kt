/*
 * Supplies one parameterless composable that shows a dark, rounded waiting card while an app
 * update check runs, with a spinner centered above a localized message.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack

object ComposableSingletonsAppUpdateUiKt {
    
    /**
     * Modifier order matters here: widthIn caps the width at 520dp before fillMaxWidth, so the
     * card fills narrow screens but stops at 520dp on wide ones. Background and border share the
     * 18dp shape. Padding comes last, so its 28dp inset sits inside the border.
     */
    internal val updateCheckingCard: @Composable () -> Unit = {
        val shape = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .background(IMNearBlack, shape)
                .border(1.dp, Color(0xFF6E737B), shape)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The indicator gets no progress value, so it spins indefinitely.
            CircularProgressIndicator(color = Color.White)
            // Top padding of 18dp separates the text from the spinner because the Column sets no
            // spacing between its children.
            Text(
                text = stringResource(R.string.app_update_checking),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 18.dp),
            )
        }
    }
}
