package eu.dorretix.surveillancelauncher

import androidx.annotation.StringRes

/**
 * Text shown for a failed camera check. NONE only reaches here when no stream worked although no
 * problem was named, so it reads as an unreachable camera.
 */
@StringRes
internal fun problemMessage(problem: CameraProblem): Int {
    return when (problem) {
        CameraProblem.AUTHENTICATION_REQUIRED -> R.string.camera_problem_authentication_required
        CameraProblem.INVALID_CREDENTIALS -> R.string.camera_problem_invalid_credentials
        CameraProblem.STREAMS_NOT_FOUND -> R.string.camera_problem_streams_not_found
        CameraProblem.CAMERA_UNREACHABLE,
        CameraProblem.NONE -> R.string.camera_problem_unreachable
    }
}
