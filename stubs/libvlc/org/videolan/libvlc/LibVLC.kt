/*
 * Stand-in of the LibVLC renderer (org.videolan.libvlc.LibVLC), built in place of the real AAR,
 * whose native libraries do not load here. It draws nothing; it only holds what the app passes in.
 * Only the members MediaPlaybackService calls exist.
 */
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: ArrayList<String>) {
    /** The command-line style options the app starts the renderer with ("--rtsp-tcp", ...). */
    val options: List<String> = options.toList()
    val appContext: Context = context.applicationContext

    @Volatile
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
