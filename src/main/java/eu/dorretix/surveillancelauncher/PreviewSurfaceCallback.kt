/*
 * Mirrors a SurfaceHolder's surface into Compose state, so readers see the holder's current
 * surface, or null once it is destroyed.
 */
package eu.dorretix.surveillancelauncher

import android.view.Surface
import android.view.SurfaceHolder

import androidx.compose.runtime.MutableState

class PreviewSurfaceCallback internal constructor(
    private val previewSurface: MutableState<Surface?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        previewSurface.value = holder.surface
    }

    /**
     * Reassigned on format or size changes too, keeping the state on the holder's current surface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        previewSurface.value = holder.surface
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewSurface.value = null
    }
}
