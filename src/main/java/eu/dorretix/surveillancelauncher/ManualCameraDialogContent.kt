/*
 * Renders the body of the manual camera dialog in Compose and checks its input when the user
 * confirms. Every field is stored in a MutableState holder supplied by the caller, and the private
 * properties below read and write through those holders. The user either types an RTSP URL or
 * fills in an IPv4 address, a port and a stream profile. The hasDirectUrl flag, fixed when this
 * object is built, decides which of the two inputs confirm uses. Valid input goes to
 * submitManualCamera or addManualCamera inside a coroutine, and fields are cleared afterwards only
 * if errorMessage is still null.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the manual camera dialog surface; the form state is owned by the dialog. */
internal class ManualCameraDialogContent(
    private val initialFocus: FocusRequester,
    private val profiles: List<CameraStreamProfile>,
    private val formComplete: Boolean,
    private val onDismiss: () -> Unit,
    private val directUrlDelegate: MutableState<String>,
    private val errorMessageDelegate: MutableState<String?>,
    private val ipAddressDelegate: MutableState<String>,
    private val portDelegate: MutableState<String>,
    private val selectedProfileDelegate: MutableState<CameraStreamProfile?>,
    private val showProfilePickerDelegate: MutableState<Boolean>,
    private val usernameDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val checkingDelegate: MutableState<Boolean>,
    private val hasDirectUrl: Boolean,
    private val invalidUrl: String,
    private val scope: CoroutineScope,
    private val invalidAddress: String,
    private val invalidPort: String,
    private val profileListEmpty: String,
    private val profileRequired: String,
    private val cameraName: String,
    private val context: Context,
    private val onAddCamera: (ConnectedCamera) -> Boolean,
    private val duplicateCamera: String,
    private val validator: CameraStreamValidator,
) {
    /**
     * Each property here forwards its reads and writes to its holder, so this class keeps no copy
     * of the form state and every change reaches whoever owns the holders.
     */
    private var directUrl: String
        get() = directUrlDelegate.value
        set(value) {
            directUrlDelegate.value = value
        }

    private var ipAddress: String
        get() = ipAddressDelegate.value
        set(value) {
            ipAddressDelegate.value = value
        }

    private var port: String
        get() = portDelegate.value
        set(value) {
            portDelegate.value = value
        }

    private var selectedProfile: CameraStreamProfile?
        get() = selectedProfileDelegate.value
        set(value) {
            selectedProfileDelegate.value = value
        }

    private var showProfilePicker: Boolean
        get() = showProfilePickerDelegate.value
        set(value) {
            showProfilePickerDelegate.value = value
        }

    private var username: String
        get() = usernameDelegate.value
        set(value) {
            usernameDelegate.value = value
        }

    private var password: String
        get() = passwordDelegate.value
        set(value) {
            passwordDelegate.value = value
        }

    private var errorMessage: String?
        get() = errorMessageDelegate.value
        set(value) {
            errorMessageDelegate.value = value
        }

    private var checking: Boolean
        get() = checkingDelegate.value
        set(value) {
            checkingDelegate.value = value
        }

    @Composable
    fun invoke(dialogSurface: ColumnScope) {
        Text(
            text = stringResource(R.string.camera_manual_dialog_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.camera_url),
            modifier = Modifier.padding(top = 20.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
        CameraTextField(
            value = directUrl,
            onValueChange = {
                directUrl = it.trim()
                errorMessage = null
            },
            label = stringResource(R.string.camera_url),
            modifier = Modifier.padding(top = 6.dp),
            focusRequester = initialFocus,
        )
        Text(
            text = stringResource(R.string.camera_or),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            color = Color(0xFFB7BBC2),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = stringResource(R.string.camera_ip_port_section),
            modifier = Modifier.padding(top = 12.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
        CameraTextField(
            value = ipAddress,
            onValueChange = {
                ipAddress = it.trim()
                errorMessage = null
            },
            label = stringResource(R.string.camera_ip_address),
            modifier = Modifier.padding(top = 6.dp),
        )
        CameraTextField(
            value = port,
            onValueChange = {
                port = it.filter(Char::isDigit).take(5)
                errorMessage = null
            },
            label = stringResource(R.string.camera_port),
            modifier = Modifier.padding(top = 12.dp),
            keyboardType = KeyboardType.Number,
        )
        CameraProfileSelector(
            selectedProfile = selectedProfile,
            enabled = profiles.isNotEmpty(),
            onClick = {
                errorMessage = null
                showProfilePicker = true
            },
            modifier = Modifier.padding(top = 12.dp),
        )
        CameraTextField(
            value = username,
            onValueChange = {
                username = it
                errorMessage = null
            },
            label = stringResource(R.string.camera_username),
            enabled = true,
            modifier = Modifier.padding(top = 12.dp),
        )
        CameraTextField(
            value = password,
            onValueChange = {
                password = it
                errorMessage = null
            },
            label = stringResource(R.string.camera_password),
            enabled = true,
            modifier = Modifier.padding(top = 12.dp),
            isPassword = true,
        )
        // The error row appears only while errorMessage is not null.
        errorMessage?.let {
            ErrorText(it)
        }
        if (checking) {
            CameraCheckingRow()
        }
        // Confirm is disabled while checking is true, so a second submission cannot start while
        // one is running.
        DialogButtons(
            cancelText = stringResource(R.string.action_cancel),
            confirmText = stringResource(R.string.camera_add_button),
            onCancel = onDismiss,
            onConfirm = {
                if (hasDirectUrl) {
                    // The URI constructor throws on malformed text, and runCatching turns that
                    // into null. A URL with no scheme has a null scheme, which compares unequal to
                    // "rtsp", so it gets the same invalidUrl message.
                    val parsed = runCatching { URI(directUrl) }.getOrNull()
                    if (parsed == null || !parsed.scheme.equals("rtsp", ignoreCase = true)) {
                        errorMessage = invalidUrl
                    } else {
                        val host = parsed.host
                        if (host.isNullOrBlank()) {
                            errorMessage = invalidUrl
                        } else {
                            // 554 is the default RTSP port
                            val portNumber = if (parsed.port > 0) parsed.port else DEFAULT_CAMERA_PORT
                            // Splitting with limit 2 keeps any later colons in the password, so
                            // "admin:pa:ss" gives user "admin" and password "pa:ss". Credentials
                            // typed into the fields win; the URL's credentials are used only when
                            // a field is blank.
                            val userInfo = parsed.userInfo?.split(":", limit = 2).orEmpty()
                            val user = username.ifBlank { userInfo.getOrNull(0).orEmpty() }
                            val pass = password.ifBlank { userInfo.getOrNull(1).orEmpty() }
                            scope.launch {
                                // The call receives the holders themselves rather than their
                                // current values, and this coroutine reads errorMessage only after
                                // the call has finished.
                                submitManualCamera(cameraName, parsed, portNumber, user, pass, context, onAddCamera, duplicateCamera, checkingDelegate, directUrlDelegate, validator, errorMessageDelegate)
                                // On success only the URL field is cleared.
                                if (errorMessage == null) directUrl = ""
                            }
                        }
                    }
                } else {
                    // An empty port field gives null here, which the port check below reports as
                    // invalidPort.
                    val portNumber = port.toIntOrNull()
                    // Copying the property into a local lets the compiler treat it as non-null in
                    // the else branch, because a property with a custom getter cannot be
                    // smart-cast.
                    val profile = selectedProfile
                    // Only the first failing check sets the message. For example, a bad address
                    // with an empty port shows only invalidAddress.
                    when {
                        !validator.isValidIpv4Address(ipAddress) -> errorMessage = invalidAddress
                        portNumber == null || portNumber !in 1..65535 -> errorMessage = invalidPort
                        // The empty-list check comes before the null-profile check, so an empty
                        // list shows its own message instead of profileRequired.
                        profiles.isEmpty() -> errorMessage = profileListEmpty
                        profile == null -> errorMessage = profileRequired
                        else -> {
                            scope.launch {
                                addManualCamera(portNumber, context, onAddCamera, cameraName, profile, duplicateCamera, checkingDelegate, ipAddressDelegate, validator, usernameDelegate, passwordDelegate, errorMessageDelegate)
                                // After a success only the address and password are cleared; the
                                // port, username and selected profile keep their values.
                                if (errorMessage == null) {
                                    ipAddress = ""
                                    password = ""
                                }
                            }
                        }
                    }
                }
            },
            confirmEnabled = !checking && formComplete,
        )
    }
}
