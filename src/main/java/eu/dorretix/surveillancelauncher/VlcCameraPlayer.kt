/*
 * Shows a camera stream in a SurfaceView through a RemoteMediaSessionClient. The camera's
 * credentials are folded into the URL, and one client is remembered per resulting URL. That client
 * is bound while in composition. The view's surface lifecycle drives it: creation starts playback,
 * size changes resize it, and destruction clears it. The start, error and activity callbacks are
 * passed to the client as given.
 */
package eu.dorretix.surveillancelauncher

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun VlcCameraPlayer(
    camera: ConnectedCamera,
    streamUrl: String,
    modifier: Modifier = Modifier,
    onStarted: () -> Unit = {},
    onError: () -> Unit = {},
    onActivity: () -> Unit = {}
) {
    val context = LocalContext.current
    // Recomputed only when the stream address or credentials change; a changed result rebuilds the
    // client below.
    val vlcUrl = remember(streamUrl, camera.username, camera.password) {
        authenticatedRtspUrl(streamUrl, camera.username, camera.password)
    }
    // Keyed on the final URL, so a new URL yields a new client that replaces the old one through
    // the effect below.
    val sessionClient = remember(vlcUrl) {
        RemoteMediaSessionClient(
            context.applicationContext,
            onReady = onStarted,
            onFailed = onError,
            onActivity = onActivity
        )
    }

    // Binds each client as it enters composition and disposes it when the key changes or the
    // player leaves.
    DisposableEffect(sessionClient) {
        sessionClient.bind()
        onDispose {
            sessionClient.dispose()
        }
    }

    // A new client gets a new SurfaceView: the callbacks below are made once per view, and only a
    // new surface's surfaceCreated starts the client's playback.
    key(sessionClient) {
        // The factory runs once per key; update runs on recomposition and resends the view size
        // clamped to at least 1.
        AndroidView(
            modifier = modifier,
            factory = {
                SurfaceView(it).apply {
                    // The display stays awake while this view is attached.
                    keepScreenOn = true
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            val surface = holder.surface
                            // Only a valid surface is used. Sizes are clamped to at least 1
                            // because a view not yet laid out reports 0, so 0 x 0 becomes 1 x 1.
                            if (surface.isValid) {
                                sessionClient.startVlc(
                                    surface,
                                    this@apply.width.coerceAtLeast(1),
                                    this@apply.height.coerceAtLeast(1),
                                    vlcUrl
                                )
                            }
                        }

                        // Forwards the surface's new pixel size, which can differ from the size
                        // passed at start.
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                            sessionClient.resize(width, height)
                        }

                        // Stops rendering before the surface is released; the client stays bound,
                        // and a recreated surface restarts playback through surfaceCreated.
                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            sessionClient.clearPlayback()
                        }
                    })
                }
            },
            update = { view ->
                sessionClient.resize(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1))
            }
        )
    }
}
