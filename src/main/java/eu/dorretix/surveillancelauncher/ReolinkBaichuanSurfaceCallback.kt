/*
 * Ties a SurfaceView's lifecycle to the remote media client: creating the surface starts a Reolink
 * stream on it, size changes are forwarded as resizes, and destroying the surface clears playback.
 */
package eu.dorretix.surveillancelauncher

import android.view.SurfaceHolder
import android.view.SurfaceView

class ReolinkBaichuanSurfaceCallback(
    private val camera: ConnectedCamera,
    private val client: RemoteMediaSessionClient,
    private val surfaceView: SurfaceView,
    private val streamQuality: ReolinkBaichuanStreamQuality,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        val surface = holder.surface
        // An invalid surface or blank UID skips the start, but later resize and clear calls still
        // reach the client.
        if (surface.isValid && camera.reolinkUid.isNotBlank()) {
            client.startReolink(
                surface = surface,
                width = surfaceView.width.coerceAtLeast(1),
                height = surfaceView.height.coerceAtLeast(1),
                uid = camera.reolinkUid,
                username = camera.username,
                password = camera.password,
                quality = streamQuality,
            )
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        client.resize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        client.clearPlayback()
    }

}
