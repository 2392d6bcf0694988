/*
 * Tries a direct ONVIF probe of a Reolink camera at a mapped local IP, falling back to the
 * client's Reolink path when that IP is known to fail or the probe finds nothing; success saves
 * the camera and publishes it through recoveredDirectCamera.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun reolinkDirectProbe(
    alreadyFailedDirectProbeIp: String?,
    mappedLocalIp: String,
    createdClient: RemoteMediaSessionClient,
    camera: ConnectedCamera,
    context: Context,
    recoveredDirectCamera: MutableState<ConnectedCamera?>,
) {
    // && binds tighter than ||, so the trimmed-IP match only applies when a failed IP is given.
    if (
        alreadyFailedDirectProbeIp != null && mappedLocalIp.trim() == alreadyFailedDirectProbeIp ||
        reolinkDirectProbeRecentlyFailed(mappedLocalIp)
    ) {
        createdClient.continueReolink()
        return
    }
    val probeCamera = camera.copy(ipAddress = mappedLocalIp)
    // Any exception from the probe is treated like a null result, that is, as failure.
    val directResult = runCatching {
        ReolinkDirectOnvifProbe.probeSavedOrDiscover(probeCamera)
    }.getOrNull()
    rememberReolinkDirectProbeResult(mappedLocalIp, directResult != null)
    if (directResult != null) {
        val updatedCamera = directResult.applyTo(probeCamera)
        val saveContext = context.applicationContext
        SurveillancePreferences.updateConnectedCamera(saveContext, updatedCamera)
        createdClient.clearPlayback()
        recoveredDirectCamera.value = updatedCamera
    } else {
        createdClient.continueReolink()
    }
}
