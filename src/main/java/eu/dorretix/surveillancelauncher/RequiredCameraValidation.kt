package eu.dorretix.surveillancelauncher

import android.content.Context

import androidx.compose.runtime.MutableState

internal class RequiredCameraValidation(
    private val onValidated: (String, String, CameraStreamProfile?, CameraValidationResult) -> Unit,
    private val context: Context,
    private val checking: MutableState<Boolean>,
    private val requiresProfile: Boolean,
    private val validator: CameraStreamValidator,
    private val camera: DiscoveredCamera,
    private val selectedProfile: MutableState<CameraStreamProfile?>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) {
    /**
     * Runs one validation pass from the form state, read at call time. It sets checking, then
     * calls the validator with the selected profile or without one, depending on requiresProfile.
     * On success it passes the entered credentials, profile and result to onValidated; otherwise
     * it writes the localized problem text into errorMessage.
     */
    suspend fun validate() {
        checking.value = true
        // runCatching also catches requireNotNull's exception, so a required but null profile ends
        // as CAMERA_UNREACHABLE.
        val result = runCatching {
            if (requiresProfile) {
                validator.resolveProfileAndValidate(
                    camera,
                    requireNotNull(selectedProfile.value),
                    username.value,
                    password.value,
                )
            } else {
                validator.resolveAndValidate(
                    camera,
                    username.value,
                    password.value,
                )
            }
        }
            // Any failure during validation is reported as an unreachable camera
            .getOrElse {
                CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE)
            }
        // Reset before branching, because exceptions never escape the block above.
        checking.value = false
        if (result.hasAnyStream) {
            onValidated(username.value, password.value, selectedProfile.value, result)
        } else {
            errorMessage.value = context.getString(problemMessage(result.problem))
        }
    }
}
