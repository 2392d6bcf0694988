/*
 * Stand-in of the LibVLC renderer's video output (org.videolan.libvlc.interfaces.IVLCVout), built
 * in place of the real AAR. It draws nothing; it keeps the surface, the attached state and the
 * window size the app sets. Only the members MediaPlaybackService calls exist.
 */
package org.videolan.libvlc.interfaces

import android.view.Surface
import android.view.SurfaceHolder

interface IVLCVout {
    fun setVideoSurface(videoSurface: Surface?, surfaceHolder: SurfaceHolder?)
    fun attachViews()
    fun detachViews()
    fun setWindowSize(width: Int, height: Int)
}
