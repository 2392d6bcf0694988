package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Stores a camera found by the network scan with the streams its check found. Either way the
 * credentials dialog closes: an added endpoint counts as added in the scanner list, a refused one
 * (already stored) shows the duplicate message on its row.
 */
internal fun saveDiscoveredCamera(
    onAddCamera: (ConnectedCamera) -> Boolean,
    context: Context,
    cameras: List<ConnectedCamera>,
    addedEndpointsState: MutableState<Set<String>>,
    endpointErrorsState: MutableState<Map<String, Int>>,
    credentialsCameraState: MutableState<DiscoveredCamera?>,
    camera: DiscoveredCamera,
    username: String,
    password: String,
    profile: CameraStreamProfile?,
    validation: CameraValidationResult,
) {
    val endpoint = "${camera.ipAddress}:${camera.port}"
    val connectedCamera = validation.update(
        ConnectedCamera(
            id = UUID.randomUUID().toString(),
            // Numbered after the stored cameras and the ones added during this scan.
            name = context.getString(
                R.string.camera_default_name,
                cameras.size + addedEndpointsState.value.size + 1,
            ),
            ipAddress = camera.ipAddress,
            port = camera.port,
            username = username,
            password = password,
            supportsOnvif = camera.supportsOnvif,
            supportsRtsp = camera.supportsRtsp,
            onvifServiceUrl = camera.onvifServiceUrl.orEmpty(),
            streamProfileId = profile?.id.orEmpty(),
            manufacturer = profile?.manufacturer.orEmpty(),
            model = profile?.model.orEmpty(),
        ),
    )
    if (onAddCamera(connectedCamera)) {
        addedEndpointsState.value = addedEndpointsState.value + endpoint
        endpointErrorsState.value = endpointErrorsState.value - endpoint
    } else {
        endpointErrorsState.value = endpointErrorsState.value + (endpoint to R.string.camera_error_duplicate)
    }
    credentialsCameraState.value = null
}

/** The credentials dialog's background check, run by [RequiredCameraValidation]. */
internal fun cameraValidationBlock(
    onValidated: (String, String, CameraStreamProfile?, CameraValidationResult) -> Unit,
    context: Context,
    checking: MutableState<Boolean>,
    requiresProfile: Boolean,
    validator: CameraStreamValidator,
    camera: DiscoveredCamera,
    selectedProfile: MutableState<CameraStreamProfile?>,
    username: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    RequiredCameraValidation(
        onValidated,
        context,
        checking,
        requiresProfile,
        validator,
        camera,
        selectedProfile,
        username,
        password,
        errorMessage,
    ).validate()
}
