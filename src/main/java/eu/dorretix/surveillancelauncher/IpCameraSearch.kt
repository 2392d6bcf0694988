/*
 * Runs camera discovery at one IP address and writes the outcome into Compose state holders that
 * the caller owns. Credentials are sent only while the credential fields are shown; otherwise both
 * go out as empty strings. Once discovery returns, searching is cleared and one outcome is chosen:
 * reveal credentials, post an error, or fill selections with a preselected entry per camera plus a
 * count message.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun searchIpCameras(
    context: Context,
    validator: CameraStreamValidator,
    trimmedIp: String,
    showCredentials: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    searching: MutableState<Boolean>,
    messageIsError: MutableState<Boolean>,
    message: MutableState<String?>,
    cameraNumber: Int,
    selections: MutableState<List<IpCameraSelection>>,
) {
    // Any failure during discovery is reported as an unreachable camera.
    // A cancellation is passed on instead, so nothing below runs for a search that was left.
    val result = runCatching {
        validator.discoverAtIp(
            ipAddress = trimmedIp,
            username = if (showCredentials.value) username.value.trim() else "",
            password = if (showCredentials.value) password.value else "",
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        IpCameraDiscoveryResult(problem = CameraProblem.CAMERA_UNREACHABLE)
    }
    // This runs before any branch, so every outcome except cancellation ends with searching false.
    searching.value = false

    // An authentication request wins over any cameras found, and it is not shown as an error.
    if (result.authenticationRequired || result.problem == CameraProblem.AUTHENTICATION_REQUIRED) {
        showCredentials.value = true
        messageIsError.value = false
        message.value = context.getString(R.string.camera_ip_search_auth_required)
        return
    }
    if (result.problem == CameraProblem.INVALID_CREDENTIALS) {
        showCredentials.value = true
        messageIsError.value = true
        message.value = context.getString(R.string.camera_ip_search_invalid_credentials)
        return
    }
    // An empty list with STREAMS_NOT_FOUND gets the no-profiles text; any other problem, or none,
    // is reported as not reachable.
    if (result.cameras.isEmpty()) {
        messageIsError.value = true
        message.value = context.getString(
            if (result.problem == CameraProblem.STREAMS_NOT_FOUND) R.string.camera_ip_search_no_profiles
            else R.string.camera_ip_search_not_reachable,
        )
        return
    }

    // This replaces any earlier selections, and every found camera starts selected.
    selections.value = result.cameras.mapIndexed { index, detection ->
        val name = detection.suppliedName.ifBlank {
            // Blank names are numbered from cameraNumber; with cameraNumber 3 and three unnamed
            // cameras they get 3, 4 and 5.
            context.getString(R.string.camera_default_name, cameraNumber + index)
        }
        IpCameraSelection(candidate = detection, selected = true, name = name)
    }
    messageIsError.value = false
    // The size is passed twice, once to choose the plural form and once as the format argument.
    message.value = context.resources.getQuantityString(
        R.plurals.camera_ip_search_found_count,
        result.cameras.size,
        result.cameras.size,
    )
}
