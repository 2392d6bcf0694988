/*
 * Saves a Reolink camera that is identified by its UID instead of an RTSP address, with only the
 * substream marked available. cameraSaved guards against a second save. On success a toast is
 * shown and the dialog is dismissed. When onAddCamera returns false, the duplicate error is set
 * through resultIsError and resultMessage.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.UUID

private suspend fun saveReolinkUidCamera(
    nameToSave: String,
    localIp: String?,
    onAddCamera: (ConnectedCamera) -> Boolean,
    context: Context,
    onDismiss: () -> Unit,
    cameraSaved: MutableState<Boolean>,
    uid: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    checking: MutableState<Boolean>,
    resultIsError: MutableState<Boolean>,
    resultMessage: MutableState<String>
) {
    // After one successful save, later calls return at once, so the same UID is not stored again
    // under a new random id.
    if (cameraSaved.value) return

    val cameraToSave = ConnectedCamera(
        id = UUID.randomUUID().toString(),
        name = nameToSave,
        connectionType = CameraConnectionType.REOLINK_UID,
        reolinkUid = uid.value.trim().uppercase(),
        ipAddress = localIp.orEmpty(),
        username = username.value,
        password = password.value,
        supportsRtsp = false,
        mainStreamAvailable = false,
        subStreamAvailable = true,
        manufacturer = "Reolink",
        model = "UID"
    )

    checking.value = false

    val added = onAddCamera(cameraToSave)

    if (added) {
        cameraSaved.value = true

        Toast.makeText(
            context,
            context.getString(R.string.camera_added_success),
            Toast.LENGTH_LONG
        ).show()

        onDismiss()
    } else {
        resultIsError.value = true

        resultMessage.value =
            context.getString(R.string.camera_error_duplicate)
    }
}
