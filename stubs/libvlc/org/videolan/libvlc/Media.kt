/*
 * Stand-in of the LibVLC renderer's media (org.videolan.libvlc.Media), built in place of the real
 * AAR. It keeps the url and the per-media options; MediaPlayer (stand-in) reads the url when it
 * plays. Only the members MediaPlaybackService calls exist.
 */
package org.videolan.libvlc

import android.net.Uri

class Media(val libVlc: LibVLC, val uri: Uri) {
    /** Per-media options (":rtsp-tcp", ":network-caching=800", ...), kept in call order. */
    val options = mutableListOf<String>()

    @Volatile
    var hwDecoderEnabled = true
        private set

    @Volatile
    var isReleased = false
        private set

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hwDecoderEnabled = enabled || force
    }

    fun addOption(option: String) {
        options += option
    }

    /**
     * Drops the caller's reference. A player the media was given to keeps using it, as with the
     * real library's reference counting.
     */
    fun release() {
        isReleased = true
    }
}
