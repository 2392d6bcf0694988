/*
 * Stand-in of the LibVLC renderer's player (org.videolan.libvlc.MediaPlayer), built in place of
 * the real AAR, whose native libraries do not load here. It draws nothing. play() opens a TCP
 * connection to the media url's host and port (short timeout, off the main thread): when it
 * connects, the player reports Playing, a video output (Vout) and then TimeChanged once a second
 * until it is stopped; when it cannot connect it reports EncounteredError. Events reach the
 * listener on the main looper, as the real library delivers them. Only the members
 * MediaPlaybackService calls exist.
 */
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.videolan.libvlc.interfaces.IVLCVout

class MediaPlayer(val libVlc: LibVLC) {

    class Event(val type: Int, val voutCount: Int = 0) {
        companion object {
            const val Buffering = 0x103
            const val Playing = 0x104
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
            const val PositionChanged = 0x10c
            const val Vout = 0x112
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    // Each play() and stop() moves this on, so a run that was stopped or replaced stops reporting.
    private val generation = AtomicInteger(0)

    @Volatile
    private var eventListener: EventListener? = null

    val vlcVout: IVLCVout = VideoOutput()

    @Volatile
    var media: Media? = null

    fun setEventListener(listener: EventListener?) {
        eventListener = listener
    }

    fun play() {
        val run = generation.incrementAndGet()
        val uri = media?.uri
        thread(isDaemon = true, name = "libvlc-stand-in") {
            if (uri == null || !reachable(uri)) {
                post(run, Event(Event.EncounteredError))
                return@thread
            }
            post(run, Event(Event.Playing))
            post(run, Event(Event.Vout, voutCount = 1))
            while (generation.get() == run) {
                try {
                    Thread.sleep(TIME_TICK_MS)
                } catch (_: InterruptedException) {
                    return@thread
                }
                post(run, Event(Event.TimeChanged))
            }
        }
    }

    fun stop() {
        generation.incrementAndGet()
    }

    fun release() {
        stop()
        eventListener = null
    }

    private fun post(run: Int, event: Event) {
        if (generation.get() != run) return
        mainHandler.post {
            if (generation.get() == run) eventListener?.onEvent(event)
        }
    }

    private fun reachable(uri: Uri): Boolean {
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return false
        val port = uri.port.takeIf { it > 0 } ?: when (uri.scheme?.lowercase()) {
            "rtsp" -> 554
            "rtsps" -> 322
            "http" -> 80
            "https" -> 443
            else -> return false
        }
        return runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
            true
        }.getOrDefault(false)
    }

    private class VideoOutput : IVLCVout {
        @Volatile
        var surface: Surface? = null
        @Volatile
        var attached = false
        @Volatile
        var width = 0
        @Volatile
        var height = 0

        override fun setVideoSurface(videoSurface: Surface?, surfaceHolder: SurfaceHolder?) {
            surface = videoSurface ?: surfaceHolder?.surface
        }

        override fun attachViews() {
            attached = surface != null
        }

        override fun detachViews() {
            attached = false
            surface = null
        }

        override fun setWindowSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 2_000
        const val TIME_TICK_MS = 1_000L
    }
}
