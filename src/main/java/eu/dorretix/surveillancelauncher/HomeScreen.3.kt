package eu.dorretix.surveillancelauncher

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

// Plays a Reolink camera through a Baichuan session, or through a direct stream URL once
// a direct camera has been recovered from the session.
@Composable
internal fun ReolinkBaichuanCameraPlayer(
    camera: ConnectedCamera,
    modifier: Modifier = Modifier,
    quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM,
    label: String? = null,
    directProbeIp: String? = null,
    onStreamReady: () -> Unit,
    onStreamUnavailable: () -> Unit,
    onStreamError: () -> Unit,
    onStreamActivity: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on address and credentials, so a change to any of them drops the recovered camera and
    // goes back to the Baichuan session.
    val resolvedCameraState = remember(camera.id, camera.ipAddress, camera.username, camera.password) {
        mutableStateOf<ConnectedCamera?>(null)
    }
    val resolvedCamera = resolvedCameraState.value

    if (resolvedCamera != null) {
        val directUrl = when (quality) {
            ReolinkBaichuanStreamQuality.MAINSTREAM -> {
                when {
                    // Order: the chosen stream if marked available, then the other if available,
                    // then any non-blank URL of the chosen quality, else the other URL even if
                    // blank.
                    resolvedCamera.mainStreamAvailable && resolvedCamera.mainStreamUrl.isNotBlank() ->
                        resolvedCamera.mainStreamUrl

                    resolvedCamera.subStreamAvailable && resolvedCamera.subStreamUrl.isNotBlank() ->
                        resolvedCamera.subStreamUrl

                    resolvedCamera.mainStreamUrl.isNotBlank() -> resolvedCamera.mainStreamUrl
                    else -> resolvedCamera.subStreamUrl
                }
            }
            ReolinkBaichuanStreamQuality.SUBSTREAM -> {
                when {
                    resolvedCamera.subStreamAvailable && resolvedCamera.subStreamUrl.isNotBlank() ->
                        resolvedCamera.subStreamUrl

                    resolvedCamera.mainStreamAvailable && resolvedCamera.mainStreamUrl.isNotBlank() ->
                        resolvedCamera.mainStreamUrl

                    resolvedCamera.subStreamUrl.isNotBlank() -> resolvedCamera.subStreamUrl
                    else -> resolvedCamera.mainStreamUrl
                }
            }
        }
        // Both URLs blank means no player is shown and the stream is reported unavailable.
        if (directUrl.isNotBlank()) {
            VlcCameraPlayer(
                camera = resolvedCamera,
                streamUrl = directUrl,
                modifier = modifier,
                onStarted = onStreamReady,
                onError = onStreamError,
                onActivity = onStreamActivity
            )
        } else {
            onStreamUnavailable()
        }
        // Returning skips the session entirely, so it leaves composition and is released by its
        // DisposableEffect.
        return
    }

    // Changing quality builds a new client; the old one is released by the DisposableEffect keyed
    // on it.
    val rtspSession = remember(camera.id, camera.reolinkUid, camera.username, camera.password, quality) {
        // lateinit lets the onMappedLocalIp callback refer to the client before its constructor
        // has returned.
        lateinit var createdClient: RemoteMediaSessionClient
        createdClient = RemoteMediaSessionClient(
            context = context.applicationContext,
            onReady = {
                when (quality) {
                    // Recording availability lets the direct branch prefer this stream once a
                    // local address is known.
                    ReolinkBaichuanStreamQuality.MAINSTREAM ->
                        SurveillancePreferences.markConnectedCameraStreamAvailable(
                            context.applicationContext,
                            camera.id,
                            mainStreamAvailable = true
                        )
                    ReolinkBaichuanStreamQuality.SUBSTREAM ->
                        SurveillancePreferences.markConnectedCameraStreamAvailable(
                            context.applicationContext,
                            camera.id,
                            subStreamAvailable = true
                        )
                }
                onStreamReady()
            },
            onFailed = onStreamError,
            onActivity = onStreamActivity,
            onReolinkLocalIp = { mappedLocalIp ->
                // The session reported a local address: probe it for a direct stream. On success
                // the next composition moves onto the direct branch; the session composition then
                // leaves and its DisposableEffect releases it. Otherwise the session continues.
                scope.launch {
                    reolinkDirectProbe(directProbeIp, mappedLocalIp, createdClient, camera, context, resolvedCameraState)
                }
            }
        )
        createdClient
    }

    DisposableEffect(rtspSession) {
        rtspSession.bind()
        onDispose {
            rtspSession.dispose()
        }
    }

    AndroidView(
        factory = { viewContext ->
            SurfaceView(viewContext).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        rtspSession.startReolink(
                            holder.surface,
                            this@apply.width.coerceAtLeast(1),
                            this@apply.height.coerceAtLeast(1),
                            camera.reolinkUid,
                            camera.username,
                            camera.password,
                            quality
                        )
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        rtspSession.resize(
                            width = width.coerceAtLeast(1),
                            height = height.coerceAtLeast(1)
                        )
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        // Only the surface is dropped; the session stays bound until disposal.
                        rtspSession.clearPlayback()
                    }
                })
            }
        },
        modifier = modifier,
        update = { surfaceView ->
            rtspSession.resize(
                width = surfaceView.width.coerceAtLeast(1),
                height = surfaceView.height.coerceAtLeast(1)
            )
        }
    )
}
