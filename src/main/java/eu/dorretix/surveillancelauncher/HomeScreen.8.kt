package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.net.URI

@Composable
internal fun PageNavigationButton(
    label: String,
    symbol: String,
    active: Boolean,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val showFocusFrame = globalFocusFrameVisible(focused)

    Box(
        modifier = Modifier
            .size(24.dp)
            .background(IMNearBlack, shape)
            .border(
                width = if (showFocusFrame) 3.dp else 1.dp,
                color = if (showFocusFrame) IMRed else Color(0xFF4C5057),
                shape = shape
            )
            .visibleFocusTarget(active)
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = active,
                onClick =  onClick
            )
            .semantics {
                // Screen readers get the label, because the symbol alone may not say what the
                // button does.
                contentDescription = label
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = symbol,
            color = if (active) Color.White else Color(0xFF60646B),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Puts the credentials into the user info of the stream URL. Returns the URL unchanged
 * when no username is set or the URL cannot be parsed.
 */
internal fun authenticatedRtspUrl(
    streamUrl: String,
    username: String,
    password: String
): String {
    // Only a blank username skips this. An empty password still gives "username:".
    if (username.isBlank()) return streamUrl
    // The userInfo goes in as its own argument so the URI constructor can quote characters like @
    // or / in the password, and toASCIIString percent-encodes non-ASCII. Any user info already in
    // the URL is replaced. A parse failure returns the bare URL.
    return runCatching {
        val source = URI(streamUrl)
        URI(
            source.scheme,
            "$username:$password",
            source.host,
            source.port,
            source.path,
            source.query,
            source.fragment
        ).toASCIIString()
    }.getOrDefault(streamUrl)
}
