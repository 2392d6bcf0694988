/*
 * Builds an RTSP-only camera from the typed address, port and credentials, validates it against
 * the chosen stream profile, and then either saves it through onAddCamera or reports an error.
 * Compose state objects carry the input in and the busy flag and error text back out. checking is
 * raised before the suspending validation and lowered before the result is handled.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun addManualCamera(
    parsedPort: Int,
    context: Context,
    onAddCamera: (ConnectedCamera) -> Boolean,
    cameraName: String,
    profile: CameraStreamProfile,
    duplicateCamera: String,
    checking: MutableState<Boolean>,
    ipAddress: MutableState<String>,
    validator: CameraStreamValidator,
    username: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // The flag stays true for the whole validation call, so the UI can show progress until the
    // streams have been probed.
    checking.value = true

    val discoveredCamera = DiscoveredCamera(
        ipAddress = ipAddress.value,
        port = parsedPort,
        supportsOnvif = false,
        supportsRtsp = true
    )

    // Any exception from validation becomes a result with no streams and CAMERA_UNREACHABLE, so a
    // failure shows up as a message instead of escaping the coroutine.
    val validationResult = runCatching {
        validator.resolveProfileAndValidate(
            camera = discoveredCamera,
            profile = profile,
            username = username.value,
            password = password.value
        )
    }.getOrElse {
        CameraValidationResult(
            mainStreamAvailable = false,
            subStreamAvailable = false,
            problem = CameraProblem.CAMERA_UNREACHABLE
        )
    }

    checking.value = false

    // errorMessage ends up holding the problem text when no stream works, null after a successful
    // add, or duplicateCamera when onAddCamera returns false.
    errorMessage.value = if (!validationResult.hasAnyStream) {
        context.getString(problemMessage(validationResult.problem))
    } else {
        val added = onAddCamera(
            ConnectedCamera(
                id = UUID.randomUUID().toString(),
                name = cameraName,
                ipAddress = ipAddress.value,
                port = parsedPort,
                username = username.value,
                password = password.value,
                supportsOnvif = false,
                supportsRtsp = true,
                mainStreamUrl = validationResult.mainStreamUrl,
                subStreamUrl = validationResult.subStreamUrl,
                mainStreamAvailable = validationResult.mainStreamAvailable,
                subStreamAvailable = validationResult.subStreamAvailable,
                streamProfileId = profile.id,
                manufacturer = profile.manufacturer,
                model = profile.model
            )
        )

        if (added) null else duplicateCamera
    }
}
