/*
 * Adds a camera reached by its Reolink UID. It first authenticates a session, then settles a
 * display name. Next it either probes for a direct ONVIF endpoint on the device's reported local
 * host or, failing that, tests the camera by streaming video over the UID session onto the given
 * surface. Progress and outcomes are written to the shared Compose states checking, resultIsError
 * and resultMessage. cameraSaved records a successful save so a later end of playback does not
 * reset checking. Once authentication succeeds, the session is closed in a finally block whichever
 * branch follows.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.view.Surface
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReolinkUidCameraConnector(
    private val context: Context,
    private val cameraNumber: Int,
    private val onAddCamera: (ConnectedCamera) -> Boolean,
    private val onDismiss: () -> Unit,
    private val surface: Surface,
    private val checking: MutableState<Boolean>,
    private val resultIsError: MutableState<Boolean>,
    private val resultMessage: MutableState<String>,
    private val uid: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val cameraName: MutableState<String>,
    private val cameraSaved: MutableState<Boolean>,
    private val scope: CoroutineScope
) {
    /**
     * Must be called from a coroutine. It raises checking and clears the error flag first, so any
     * earlier failure message is replaced by the searching status.
     */
    suspend fun connect() {
        checking.value = true
        resultIsError.value = false
        resultMessage.value = context.getString(R.string.camera_reolink_status_searching)
        // Any exception thrown by the probe is mapped to NetworkUnavailable, so it is shown as the
        // network error message instead of propagating to the caller.
        val authenticationResult = runCatching {
            ReolinkUidConnectionProbe.connectAuthenticated(
                uid.value,
                username.value,
                password.value
            )
        }.getOrElse { ReolinkUidSessionResult.NetworkUnavailable }
        // The when covers every result kind. Each non-success branch lowers checking, sets an
        // error with its own string and returns before the try, so there is no authenticated
        // session to close on those paths.
        val authenticated = when (authenticationResult) {
            is ReolinkUidSessionResult.Success -> authenticationResult
            ReolinkUidSessionResult.InvalidUid -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_invalid_uid)
                return
            }
            ReolinkUidSessionResult.DeviceNotFound -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_not_found)
                return
            }
            ReolinkUidSessionResult.InvalidCredentials -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_credentials)
                return
            }
            ReolinkUidSessionResult.NetworkUnavailable -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_network)
                return
            }
            ReolinkUidSessionResult.DirectConnectionFailed -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_direct)
                return
            }
            ReolinkUidSessionResult.LoginFailed -> {
                checking.value = false
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_reolink_error_login)
                return
            }
        }
        try {
            // The endpoint may be null. host ends up null when the endpoint or its host is missing
            // or blank (for example "  "), and a null host skips the direct ONVIF probe entirely.
            val mappedEndpoint = authenticated.session.mappedSession.info.localDeviceEndpoint
            val host = mappedEndpoint?.host?.trim()?.takeIf(String::isNotBlank)
            val configuredName = cameraName.value.trim()
            // The device is asked for its name only when the user has not typed one. The status
            // switches to "found" just before that query.
            val discoveredName = configuredName.takeIf(String::isNotBlank) ?: run {
                resultMessage.value = context.getString(R.string.camera_reolink_status_found)
                ReolinkBaichuanDeviceInfo.queryDeviceName(authenticated.session)
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
            }
            // A name typed while the device was being queried takes precedence.
            val initialName = cameraName.value.trim().takeIf(String::isNotBlank)
                ?: discoveredName
                ?: context.getString(
                    R.string.camera_default_name,
                    cameraNumber
                )
            // verifiedDirect is null at least when there is no host. A null value at this point
            // routes the flow to the UID streaming test below.
            val verifiedDirect = host?.let { verifiedHost ->
                resultMessage.value =
                    context.getString(R.string.camera_reolink_status_direct_check, verifiedHost)
                ReolinkDirectOnvifProbe.probe(
                    verifiedHost,
                    username.value,
                    password.value
                )
            }
            // Without a verified direct ONVIF endpoint, the camera is tested by streaming over the UID session.
            if (verifiedDirect == null) {
                resultMessage.value = context.getString(R.string.camera_reolink_status_uid_stream)
                // The camera is saved from onFirstFrame, as soon as a frame arrives, rather than
                // after play returns. The callback launches in scope and uses only captured
                // values, not the session.
                val result = ReolinkBaichuanVideoStream.play(
                    session = authenticated.session,
                    surface = surface,
                    onFirstFrame = { _, _ ->
                        scope.launch {
                            val camera = ConnectedCamera(
                                id = UUID.randomUUID().toString(),
                                name = initialName,
                                connectionType = CameraConnectionType.REOLINK_UID,
                                reolinkUid = uid.value.trim().uppercase(Locale.ROOT),
                                ipAddress = host.orEmpty(),
                                username = username.value,
                                password = password.value,
                                manufacturer = "Reolink",
                                model = "UID"
                            )
                            checking.value = false
                            // A false return from onAddCamera is treated as a duplicate. The
                            // dialog then stays open with an error instead of being dismissed.
                            if (onAddCamera(camera)) {
                                cameraSaved.value = true
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.camera_added_success),
                                    Toast.LENGTH_LONG
                                ).show()
                                onDismiss()
                            } else {
                                resultIsError.value = true
                                resultMessage.value = context.getString(R.string.camera_error_duplicate)
                            }
                        }
                    }
                )
                when (result) {
                    ReolinkBaichuanVideoPlaybackResult.Ended -> {
                        // If the first frame already saved the camera, the state is left as it is.
                        // Otherwise checking is lowered, and the last status message stays in
                        // place without an error flag.
                        if (!cameraSaved.value) {
                            checking.value = false
                        }
                    }
                    // Every failure to start, decode or transport the stream is reported with the
                    // same login error string.
                    ReolinkBaichuanVideoPlaybackResult.StartRejected,
                    ReolinkBaichuanVideoPlaybackResult.Timeout,
                    ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed,
                    ReolinkBaichuanVideoPlaybackResult.DecodeFailed,
                    ReolinkBaichuanVideoPlaybackResult.TransportError -> {
                        checking.value = false
                        resultIsError.value = true
                        resultMessage.value = context.getString(R.string.camera_reolink_error_login)
                    }
                }
                // Returning here skips the direct-path save. The finally block still closes the
                // session, even if the launched save has not run yet.
                return
            }
            // On the direct path the password stored is passwordUsed from the probe result rather
            // than the typed password. The probe result is then applied to the new camera record.
            val camera = verifiedDirect.applyTo(
                ConnectedCamera(
                    id = UUID.randomUUID().toString(),
                    name = initialName,
                    connectionType = CameraConnectionType.REOLINK_UID,
                    reolinkUid = uid.value.trim().uppercase(Locale.ROOT),
                    ipAddress = host.orEmpty(),
                    username = username.value,
                    password = verifiedDirect.passwordUsed,
                    manufacturer = "Reolink",
                    model = "UID"
                )
            )
            checking.value = false
            if (onAddCamera(camera)) {
                cameraSaved.value = true
                Toast.makeText(
                    context,
                    context.getString(R.string.camera_added_success),
                    Toast.LENGTH_LONG
                ).show()
                onDismiss()
            } else {
                resultIsError.value = true
                resultMessage.value = context.getString(R.string.camera_error_duplicate)
            }
        } finally {
            // The session is closed on both the direct and the streaming paths once connect leaves
            // the try block.
            authenticated.session.close()
        }
    }

}
