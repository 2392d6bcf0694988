/*
 * Renders the body of the camera scanner dialog: a title, a progress row while a scan runs, a
 * status message or a scrollable list of discovered cameras, and a close button. All scan state
 * lives in MutableState objects owned by the caller. The function reads most of them and writes
 * back only the checking set, the per-endpoint errors and the camera awaiting credentials. Adding
 * an ONVIF camera starts a coroutine on the given scope that validates it with empty credentials.
 * That coroutine then saves the camera, opens the credentials dialog, or records an error keyed by
 * "ip:port".
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ScannerDialogContent(
    onDismiss: () -> Unit,
    closeFocusRequester: FocusRequester,
    scanningState: MutableState<Boolean>,
    totalState: MutableState<Int>,
    completedState: MutableState<Int>,
    failedState: MutableState<Boolean>,
    resultsState: MutableState<List<DiscoveredCamera>>,
    cameras: List<ConnectedCamera>,
    addedEndpointsState: MutableState<Set<String>>,
    checkingEndpointsState: MutableState<Set<String>>,
    endpointErrorsState: MutableState<Map<String, Int>>,
    scope: CoroutineScope,
    credentialsCameraState: MutableState<DiscoveredCamera?>,
    validator: CameraStreamValidator,
    onAddCamera: (ConnectedCamera) -> Boolean,
    context: Context,
) {
    // Delegated reads make recomposition follow changes the caller or scan makes to these states.
    // The var delegates below write straight back into the shared states.
    val scanning by scanningState
    val total by totalState
    val completed by completedState
    val failed by failedState
    val results by resultsState
    val addedEndpoints by addedEndpointsState
    var checkingEndpoints by checkingEndpointsState
    var endpointErrors by endpointErrorsState
    var credentialsCamera by credentialsCameraState
    Text(
        stringResource(R.string.camera_scanner_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
    )
    // The progress text appears only once total is known. For example, completed 12 and total 254
    // fill the format string, while total 0 shows the running label alone.
    if (scanning) CameraCheckingRow(
        stringResource(R.string.camera_scanner_running),
        if (total > 0) stringResource(R.string.camera_scanner_progress, completed, total) else null,
    )
    // Branch order matters here. A failure hides any results, and the no-results message waits
    // until scanning stops. An empty list mid-scan therefore shows only the progress row.
    when {
        failed -> ScannerMessage(R.string.camera_scanner_failed)
        !scanning && results.isEmpty() -> ScannerMessage(R.string.camera_scanner_no_results)
        results.isNotEmpty() -> Column(
            modifier = Modifier
                .padding(top = 18.dp)
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            results.forEach { camera ->
                val endpoint = "${camera.ipAddress}:${camera.port}"
                // A camera counts as added if a connected camera has the same IP, ignoring case,
                // and the same port. It also counts if its exact "ip:port" string is already in
                // addedEndpoints.
                val alreadyAdded = cameras.any {
                    it.ipAddress.equals(
                        camera.ipAddress,
                        ignoreCase = true,
                    ) && it.port == camera.port
                } || endpoint in addedEndpoints
                ScannerCameraRow(
                    camera = camera,
                    alreadyAdded = alreadyAdded,
                    checking = endpoint in checkingEndpoints,
                    error = endpointErrors[endpoint],
                    onAdd = {
                        // Cameras without ONVIF go straight to the credentials dialog
                        if (!camera.supportsOnvif) credentialsCamera = camera
                        else scope.launch {
                            // The endpoint is marked as checking and its old error is cleared
                            // before validation, so the row shows progress instead of a stale
                            // message.
                            checkingEndpoints = checkingEndpoints + endpoint
                            endpointErrors = endpointErrors - endpoint
                            // Any exception from validation becomes CAMERA_UNREACHABLE, so the
                            // checking flag below is still removed.
                            val validation = runCatching {
                                validator.resolveAndValidate(camera, "", "")
                            }.getOrElse {
                                CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE)
                            }
                            checkingEndpoints = checkingEndpoints - endpoint
                            // A camera with at least one stream is saved with empty username and
                            // password.
                            if (validation.hasAnyStream) saveDiscoveredCamera(
                                onAddCamera,
                                context,
                                cameras,
                                addedEndpointsState,
                                endpointErrorsState,
                                credentialsCameraState,
                                camera,
                                "",
                                "",
                                null,
                                validation,
                            )
                            else if (validation.problem == CameraProblem.AUTHENTICATION_REQUIRED) {
                                // A camera that needs authentication opens the credentials dialog
                                // instead of showing an error.
                                credentialsCamera = camera
                            } else endpointErrors =
                                endpointErrors + (endpoint to problemMessage(validation.problem))
                        }
                    },
                )
            }
        }
    }
    // The caller's closeFocusRequester is attached to the close button so the caller can move
    // focus to it.
    FocusedTextButton(
        text = stringResource(R.string.action_close),
        onClick = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        focusRequester = closeFocusRequester,
    )
}
