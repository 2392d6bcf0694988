/*
 * Checks a manually entered camera and, if it has any stream, hands it to onAddCamera, with the
 * result reported through errorMessage. checking is true only while validation runs. The candidate
 * gets a fresh random UUID id, its host from directUri and its stream URL from directUrl.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.URI
import java.util.UUID

internal suspend fun submitManualCamera(
    cameraName: String,
    directUri: URI,
    effectivePort: Int,
    effectiveUsername: String,
    effectivePassword: String,
    context: Context,
    onAddCamera: (ConnectedCamera) -> Boolean,
    duplicateCamera: String,
    checking: MutableState<Boolean>,
    directUrl: MutableState<String>,
    validator: CameraStreamValidator,
    errorMessage: MutableState<String?>,
) {
    checking.value = true
    val candidate = ConnectedCamera(
        id = UUID.randomUUID().toString(),
        name = cameraName,
        ipAddress = directUri.host,
        port = effectivePort,
        username = effectiveUsername,
        password = effectivePassword,
        mainStreamUrl = directUrl.value,
    )
    // Any failure during validation is reported as an unreachable camera.
    val validation = runCatching { validator.validate(candidate) }
        .getOrDefault(CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE))
    checking.value = false
    // With no stream, validation.problem is mapped to a message through problemMessage, and
    // onAddCamera is not called.
    val saveError = if (!validation.hasAnyStream) {
        context.getString(problemMessage(validation.problem))
    } else {
        // A false return is reported with the duplicateCamera message; the copy clears streamProfileId
        // and sets no main stream preference.
        val added = onAddCamera(
            candidate.copy(
                mainStreamUrl = directUrl.value,
                streamProfileId = "",
                mainStreamAvailable = validation.mainStreamAvailable,
                preferMainStream = false,
            ),
        )
        if (!added) duplicateCamera else null
    }
    // This is always written, so it ends up null only after a successful add, which clears any
    // earlier error.
    errorMessage.value = saveError
}
