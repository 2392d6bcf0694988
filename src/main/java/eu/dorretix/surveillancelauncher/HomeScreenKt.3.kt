package eu.dorretix.surveillancelauncher

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack

// Reolink UID camera player: it resolves a direct address for the camera, probes it,
// and then shows either a progress indicator, the stream player or the fallback player.
@Composable
internal fun ReolinkUidCameraPlayer(
    camera: ConnectedCamera,
    modifier: Modifier = Modifier,
    quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM,
    onPlayerError: () -> Unit = {},
    onPlayerReady: () -> Unit = {},
    onPlayerActivity: () -> Unit = {},
) {
    val context = LocalContext.current
    // All three states are keyed on the same fields as the effect below, so editing any of them
    // discards the old result along with the old run.
    val displayCamera = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf<ConnectedCamera?>(null) }
    val directProbeFinished = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf(false) }
    val lastFailedDirectProbeIp = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf<String?>(null) }

    LaunchedEffect(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) {
        // Clear the previous outcome so the progress indicator shows again while this run resolves
        // and probes.
        displayCamera.value = null
        directProbeFinished.value = false
        lastFailedDirectProbeIp.value = null

        // Without a stored IP, the local device address is looked up through P2P by UID
        val directTargetIp = camera.ipAddress.trim().ifBlank {
            if (camera.reolinkUid.isBlank()) {
                ""
            } else {
                // Any discovery or negotiation failure collapses to an empty IP, which leads
                // straight to the fallback player.
                runCatching {
                    val info = (ReolinkP2pDiscovery.resolve(camera.reolinkUid) as? ReolinkP2pDiscoveryResult.Success)?.info
                        ?: return@runCatching ""
                    val map = ReolinkP2pSessionNegotiator.registerAndMap(camera.reolinkUid, info)
                    if (map is ReolinkP2pMapResult.Success) {
                        // The session is opened only to read the local endpoint; it is closed here
                        // so it does not stay open while the fallback player runs.
                        try {
                            map.session.info.localDeviceEndpoint?.host.orEmpty()
                        } finally {
                            map.session.close()
                        }
                    } else {
                        ""
                    }
                }.getOrDefault("")
            }
        }

        // A recent failure for this IP skips the probe but still hands the IP to the fallback
        // player.
        if (directTargetIp.isNotBlank() && reolinkDirectProbeRecentlyFailed(directTargetIp)) {
            Log.i("HomeScreen", "Direkter ONVIF-Test für $directTargetIp übersprungen (kürzlich fehlgeschlagen)")
            lastFailedDirectProbeIp.value = directTargetIp
            directProbeFinished.value = true
            return@LaunchedEffect
        }

        // No IP means there is nothing to probe, so go straight to the fallback player without a
        // probe IP.
        if (directTargetIp.isBlank()) {
            directProbeFinished.value = true
            return@LaunchedEffect
        }

        val camera2 = camera.copy(ipAddress = directTargetIp)
        val result = runCatching { ReolinkDirectOnvifProbe.probeSavedOrDiscover(camera2) }.getOrNull()
        // The outcome is recorded per IP so later compositions can skip a probe that just failed.
        rememberReolinkDirectProbeResult(directTargetIp, result != null)

        if (result != null) {
            val updatedCamera = result.applyTo(camera2)
            // Persist the probed values so the saved camera holds the resolved address and
            // streams.
            SurveillancePreferences.updateConnectedCamera(context.applicationContext, updatedCamera)
            displayCamera.value = updatedCamera
        } else {
            lastFailedDirectProbeIp.value = directTargetIp
        }
        directProbeFinished.value = true
    }

    // Every path through the effect sets this flag, so the indicator never stays once the effect
    // has run to the end.
    if (!directProbeFinished.value) {
        Box(
            modifier = modifier.background(IMBlack),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }

    val resolvedCamera = displayCamera.value
    if (resolvedCamera != null) {
        // Order: preferred stream if marked available, then the other if available, then preferred
        // ignoring availability, then the other as is, which may be blank.
        val rtspUrl = when (quality) {
            ReolinkBaichuanStreamQuality.MAINSTREAM -> resolvedCamera.mainStreamUrl.takeIf { resolvedCamera.mainStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl.takeIf { resolvedCamera.subStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl.takeIf { it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl

            ReolinkBaichuanStreamQuality.SUBSTREAM -> resolvedCamera.subStreamUrl.takeIf { resolvedCamera.subStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl.takeIf { resolvedCamera.mainStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl.takeIf { it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl
        }

        // With no usable URL, fall back to the original camera rather than the probed copy.
        if (rtspUrl.isNotBlank()) {
            VlcCameraPlayer(
                camera = resolvedCamera,
                streamUrl = rtspUrl,
                modifier = modifier,
                onStarted = onPlayerReady,
                onError = onPlayerError,
                onActivity = onPlayerActivity
            )
        } else {
            ReolinkBaichuanCameraPlayer(
                camera = camera,
                modifier = modifier,
                quality = quality,
                onStreamReady = onPlayerReady,
                onStreamUnavailable = onPlayerError,
                onStreamError = onPlayerError,
                onStreamActivity = onPlayerActivity
            )
        }
        return
    }

    // Null when no IP could be resolved at all.
    val fallbackProbeIp = lastFailedDirectProbeIp.value
    ReolinkBaichuanCameraPlayer(
        camera = camera,
        modifier = modifier,
        quality = quality,
        directProbeIp = fallbackProbeIp,
        onStreamReady = onPlayerReady,
        onStreamUnavailable = onPlayerError,
        onStreamError = onPlayerError,
        onStreamActivity = onPlayerActivity
    )
}
