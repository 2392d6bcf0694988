/*
 * Stateless building blocks for the camera and launcher settings screens and the network scanner
 * dialog. Each one takes its values and callbacks from the caller and keeps no state of its own.
 * Texts come from string resources, buttons go through FocusedTextButton, and colours come from
 * the theme constants plus a few fixed greys. Where a composable picks between texts or states,
 * the order of its checks decides which one wins.
 */
package eu.dorretix.surveillancelauncher

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive

/** Spinner with the running check's text and, once known, its progress. */
@Composable
internal fun CameraCheckingRow(
    text: String = stringResource(R.string.camera_streams_checking),
    progress: String? = null,
) {
    // The spinner sits beside a text column, and the whole row stretches to the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = IMRed,
            strokeWidth = 2.dp,
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(text = text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // The second, smaller line appears only once a progress text is given; with null the
            // row shows only the main text.
            progress?.let {
                Text(text = it, color = Color(0xFFB7BBC2), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Button naming the chosen stream profile; it opens the profile picker. */
@Composable
internal fun CameraProfileSelector(
    selectedProfile: CameraStreamProfile?,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chosen profile's name comes first. With no profile, an enabled button asks the user to
    // select one, and a disabled button says that none is configured.
    FocusedTextButton(
        text = selectedProfile?.displayName ?: stringResource(
            if (enabled) R.string.camera_profile_select else R.string.camera_profile_none_configured,
        ),
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
    )
}

/** One stream's line in the camera issue dialog: its name and whether it answers. */
@Composable
internal fun StreamStatusLine(label: String, available: Boolean) {
    // The text is the label, a colon and the status word, for example "Main: " followed by the
    // unavailable string. Missing streams are drawn in the active red.
    Text(
        text = label + ": " + stringResource(
            if (available) R.string.camera_stream_status_available else R.string.camera_stream_status_unavailable,
        ),
        modifier = Modifier.padding(top = 8.dp),
        color = if (available) Color(0xFFD2D5DA) else IMRedActive,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Toggle for playing the main stream; off when the camera has no main stream. */
@Composable
internal fun MainstreamPreference(preferMain: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    val label = stringResource(R.string.camera_prefer_mainstream)
    // The tick appears only when preferMain and enabled are both true, so a disabled toggle looks
    // off even if the stored choice is true. A click always sends the inverse of preferMain.
    FocusedTextButton(
        text = if (preferMain && enabled) "✓  $label" else label,
        onClick = { onChange(!preferMain) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        enabled = enabled,
    )
}

/**
 * The launcher row of the settings column. It can take focus only while it has something to do:
 * in restricted mode (it explains why it is unavailable) or while the app is not yet the default.
 */
@Composable
internal fun LauncherSettingsButton(
    isDefaultLauncher: Boolean,
    restrictedMode: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The button is enabled when restrictedMode || !isDefaultLauncher holds. For example, not
    // restricted and already default gives a disabled "already default" row that cannot take
    // focus.
    FocusedTextButton(
        text = stringResource(
            when {
                // Restricted mode is checked first, so its text wins even when the app is already
                // the default launcher.
                restrictedMode -> R.string.launcher_restricted_mode_button
                isDefaultLauncher -> R.string.launcher_already_default_button
                else -> R.string.launcher_set_default_button
            },
        ),
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        focusRequester = focusRequester,
        enabled = restrictedMode || !isDefaultLauncher,
        onFocusChanged = { focused -> if (focused) onFocused() },
    )
}

/** A plain message line of the scanner dialog. */
@Composable
internal fun ScannerMessage(@StringRes message: Int) {
    Text(
        text = stringResource(message),
        modifier = Modifier.padding(top = 18.dp),
        color = Color(0xFFD2D5DA),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** One found device: address, protocols, and its add button, progress or error. */
@Composable
internal fun ScannerCameraRow(
    camera: DiscoveredCamera,
    alreadyAdded: Boolean,
    checking: Boolean,
    @StringRes error: Int?,
    onAdd: () -> Unit,
) {
    // Copied to a local so that the null checks below and the values passed to the format strings
    // refer to one read.
    val onvifPort = camera.onvifPort
    // ONVIF support is checked before RTSP-only. A camera with both flags and an ONVIF port gets
    // the two-port text, filled with onvifPort and then camera.port. The else branch also covers a
    // device with neither flag, which is shown as RTSP on camera.port.
    val protocols = when {
        camera.supportsOnvif && camera.supportsRtsp -> if (onvifPort != null) {
            stringResource(R.string.camera_protocol_onvif_rtsp_ports, onvifPort, camera.port)
        } else {
            stringResource(R.string.camera_protocol_onvif_rtsp)
        }
        camera.supportsOnvif -> if (onvifPort != null) {
            stringResource(R.string.camera_protocol_onvif_port, onvifPort)
        } else {
            stringResource(R.string.camera_protocol_onvif)
        }
        else -> stringResource(R.string.camera_protocol_rtsp_port, camera.port)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMBlack, RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF454A52), RoundedCornerShape(10.dp))
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The weight gives the address column all the remaining width, which keeps the status
            // or button at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = camera.ipAddress, color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text(text = protocols, color = Color(0xFFB7BBC2), style = MaterialTheme.typography.bodySmall)
            }
            when {
                // Already added takes priority over checking, and the add button appears only when
                // neither is true.
                alreadyAdded -> Text(
                    text = stringResource(R.string.camera_already_added),
                    color = Color(0xFFB7BBC2),
                    style = MaterialTheme.typography.bodyMedium,
                )
                checking -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = IMRed,
                    strokeWidth = 2.dp,
                )
                else -> FocusedTextButton(
                    text = stringResource(R.string.camera_add_button),
                    onClick = onAdd,
                )
            }
        }
        // The error is shown under the row whatever the state above it is, including beside the
        // add button so the user can retry.
        error?.let { ErrorText(stringResource(it)) }
    }
}
