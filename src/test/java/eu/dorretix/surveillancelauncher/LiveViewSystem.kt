package eu.dorretix.surveillancelauncher

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaFormat
import android.os.IBinder
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView

/*
 * The system's part of live view, which Robolectric leaves out unless asked: binding
 * MediaPlaybackService creates the real service and hands its binder to the app (Robolectric's real
 * bound services, [bindRealServices]) once per connection ([LiveViewApplication]), and a SurfaceView
 * has a surface while it is attached to a window ([DisplaySurfaceView]). Classes that play streams
 * run with @Config(application = LiveViewApplication::class, shadows = [DisplaySurfaceView::class]).
 */

/** Binds services to the real ones that the manifest declares, until called with false. */
internal fun bindRealServices(on: Boolean) {
    if (on) System.setProperty("robolectric.bindRealServices", "true")
    else System.clearProperty("robolectric.bindRealServices")
}

/**
 * The app's Application (the manifest names none) with the system's service dispatch: a connection
 * hears of a binder once, however often it asks to be bound, where Robolectric answers each bind.
 * (RemoteMediaSessionClient binds from its effect and again from startVlc before the connection
 * comes; a second connect would replay the start, and the replaced session would release the
 * surface that here, in one process, the view and the service share.)
 */
class LiveViewApplication : Application() {
    private val dispatchers = mutableMapOf<ServiceConnection, ServiceConnection>()

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
        super.bindService(service, dispatchers.getOrPut(conn) { ConnectedOnce(conn) }, flags)

    override fun unbindService(conn: ServiceConnection) = super.unbindService(dispatchers.remove(conn) ?: conn)

    private class ConnectedOnce(private val app: ServiceConnection) : ServiceConnection {
        private var binder: IBinder? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service === binder) return
            binder = service
            app.onServiceConnected(name, service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            app.onServiceDisconnected(name)
        }

        override fun onBindingDied(name: ComponentName?) = app.onBindingDied(name)

        override fun onNullBinding(name: ComponentName?) = app.onNullBinding(name)
    }
}

/**
 * The device's H.264 decoder, which Robolectric offers only with 512-byte buffers: input buffers
 * that hold a camera's frames, and each access unit queued gives one picture out. Like the LibVLC
 * stand-in it draws nothing.
 */
internal fun installVideoDecoder() = ShadowMediaCodec.addDecoder(
    MediaFormat.MIMETYPE_VIDEO_AVC,
    ShadowMediaCodec.CodecConfig(256 * 1024, 16) { input, output ->
        output.put(input.get(input.position() + 4))
        input.position(input.limit())
    },
)

/**
 * A SurfaceView as the display runs it: attached to its window it gets a new surface and its
 * holder's callbacks hear surfaceCreated; detached, they hear surfaceDestroyed.
 */
@Implements(SurfaceView::class)
class DisplaySurfaceView : ShadowSurfaceView() {
    private val displayHolder = object : FakeSurfaceHolder() {
        // The reader owns the surface: it stays valid while the reader is referenced here.
        var reader: ImageReader? = null
        override fun getSurface(): Surface? = reader?.surface
    }
    private var watched = false

    @Implementation
    override fun getHolder(): SurfaceHolder = displayHolder

    @Implementation
    override fun onAttachedToWindow() {
        displayHolder.reader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 2)
        displayHolder.callbacks.toList().forEach { it.surfaceCreated(displayHolder) }
        if (watched) return
        watched = true
        realView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                displayHolder.callbacks.toList().forEach { it.surfaceDestroyed(displayHolder) }
            }
        })
    }
}

/**
 * A camera's stream address on this machine for the demo and the tests, until the camera stand-in
 * serves such ports: a listener on 127.0.0.1 that answers each RTSP request with 200 and a video
 * SDP, as the validator's DESCRIBE expects, and counts the connections that ask nothing, as the
 * LibVLC stand-in's player makes them. Closed, its port is an unreachable stream.
 */
class LoopbackStream(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val players = AtomicInteger()

    init {
        thread(isDaemon = true, name = "loopback-stream") {
            while (!server.isClosed) runCatching { server.accept().let { thread(isDaemon = true) { serve(it) } } }
        }
    }

    fun url(path: String) = "rtsp://127.0.0.1:${server.localPort}/$path"

    private fun serve(socket: Socket) = socket.use {
        val reader = it.getInputStream().bufferedReader(Charsets.US_ASCII)
        var requests = 0
        while (true) {
            val head = generateSequence { reader.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
            if (head.isEmpty()) break
            requests++
            val cSeq = head.firstOrNull { line -> line.startsWith("CSeq:", true) }?.substringAfter(':')?.trim() ?: "0"
            val sdp = "v=0\r\ns=Live\r\nm=video 0 RTP/AVP 96\r\n"
            it.getOutputStream().write(
                "RTSP/1.0 200 OK\r\nCSeq: $cSeq\r\nContent-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp".toByteArray()
            )
        }
        if (requests == 0) players.incrementAndGet()
    }

    override fun close() = server.close()
}
