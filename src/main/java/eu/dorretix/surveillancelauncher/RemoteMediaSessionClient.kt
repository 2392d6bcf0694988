/*
 * Runs one playback session inside a separate media service over Android Messenger IPC. bind()
 * connects to MediaPlaybackService. A start call stores a pending request and sends it once a
 * service Messenger exists. Later resize, continue and stop commands carry this client's random
 * session id. Replies arrive on a main-looper Messenger that drops other sessions' messages and
 * anything after disposal. Lost binders and remote errors clear the messenger and ask
 * MediaProcessRecoveryBus for recovery. dispose() runs once: it sends a final stop, unbinds and
 * silences all callbacks.
 */
package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.Surface
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class RemoteMediaSessionClient(
    context: Context,
    private val onReady: () -> Unit,
    private val onFailed: () -> Unit,
    private val onActivity: () -> Unit,
    private val onReolinkLocalIp: (String) -> Unit = {}
) {
    private val appContext = context.applicationContext
    // Random per-instance id put into every outgoing Bundle; replies carrying any other id are
    // ignored by the incoming handler.
    private val sessionId = UUID.randomUUID().toString()
    // Atomic so dispose can claim teardown exactly once via compareAndSet; once true, callbacks
    // and most sends are suppressed.
    private val disposed = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var serviceMessenger: Messenger? = null
    private var bound = false
    // Set once bindService accepts the connection: it stays registered until dispose unbinds it,
    // whether or not the service is connected at that time.
    private var bindRequested = false
    // Last start request, kept so onServiceConnected can send it when a binder arrives, including
    // on a later reconnection; clearPlayback and dispose reset it.
    private var pendingStart: StartRequest? = null

    // Replies from the media service: 101 ready, 102 failed, 103 activity, 104 Reolink local IP
    private val incomingMessenger = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            if (disposed.get() || msg.data.getString("session_id") != sessionId) return@Handler true
            when (msg.what) {
                101 -> onReady()
                102 -> onFailed()
                103 -> onActivity()
                // Missing or blank addresses are dropped, so the callback only ever receives a
                // trimmed non-empty string.
                104 -> msg.data.getString("local_ip").orEmpty().trim().takeIf { it.isNotBlank() }?.let(
                    onReolinkLocalIp
                )
            }
            true
        }
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (disposed.get()) return
            if (service == null) return
            serviceMessenger = Messenger(service)
            bound = true
            // Replays a start that was issued before the connection existed, when startVlc or
            // startReolink could only store it.
            pendingStart?.let { sendStart(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceMessenger = null
            bound = false
            // The binding itself stays registered here, so recovery is only requested while the
            // client has not been disposed.
            if (!disposed.get()) MediaProcessRecoveryBus.requestRecovery()
        }

        override fun onBindingDied(name: ComponentName?) {
            serviceMessenger = null
            bound = false
            if (!disposed.get()) MediaProcessRecoveryBus.requestRecovery()
        }

        override fun onNullBinding(name: ComponentName?) {
            serviceMessenger = null
            bound = false
            // A null binding yields no binder to build a Messenger from, so it is reported as a
            // plain failure instead of a recovery request.
            if (!disposed.get()) onFailed()
        }
    }

    fun bind() {
        // bound only turns true in onServiceConnected, so this guard skips binding only once a
        // connection is actually up.
        if (disposed.get() || bound) return
        val intent = Intent(appContext, MediaPlaybackService::class.java)
        val ok = runCatching {
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (ok) bindRequested = true else mainHandler.post { onFailed() }
    }

    fun startVlc(surface: Surface, width: Int, height: Int, playbackUrl: String) {
        if (disposed.get() || !surface.isValid()) return
        pendingStart = StartRequest.Vlc(surface, width, height, playbackUrl)
        bind()
        // If the service is already connected the request goes out now; otherwise
        // onServiceConnected sends the stored copy.
        if (serviceMessenger != null) sendStart(pendingStart!!)
    }

    fun startReolink(
        surface: Surface,
        width: Int,
        height: Int,
        uid: String,
        username: String,
        password: String,
        quality: ReolinkBaichuanStreamQuality
    ) {
        // A blank uid is rejected silently, in the same way as an invalid surface.
        if (disposed.get() || !surface.isValid() || uid.isBlank()) return
        pendingStart = StartRequest.Reolink(surface, width, height, uid, username, password, quality)
        bind()
        if (serviceMessenger != null) sendStart(pendingStart!!)
    }

    fun continueReolink() {
        sendSimple(MediaPlaybackProtocol.MSG_CONTINUE_REOLINK)
    }

    fun resize(width: Int, height: Int) {
        if (disposed.get()) return
        val msg = Message.obtain(null, MediaPlaybackProtocol.MSG_RESIZE)
        msg.data = Bundle().apply {
            putString("session_id", sessionId)
            // Sizes are clamped to at least 1, e.g. a 0 by 720 request is sent as 1 by 720.
            putInt("width", width.coerceAtLeast(1))
            putInt("height", height.coerceAtLeast(1))
        }
        msg.replyTo = incomingMessenger
        send(msg)
    }

    fun clearPlayback() {
        // Cleared first so a later reconnection cannot replay the old start.
        pendingStart = null
        sendSimple(MediaPlaybackProtocol.MSG_STOP)
    }

    fun dispose() {
        if (!disposed.compareAndSet(false, true)) return
        pendingStart = null
        // allowDisposed lets this last stop pass the disposed check and also turns off recovery if
        // sending it fails.
        sendSimple(MediaPlaybackProtocol.MSG_STOP, allowDisposed = true)
        if (bindRequested) {
            // unbindService throws for a connection that was never registered, so it runs only
            // after an accepted bindService and inside runCatching.
            runCatching { appContext.unbindService(connection) }
        }
        serviceMessenger = null
        bound = false
    }

    private fun sendStart(request: StartRequest) {
        // 1 starts VLC playback, 2 starts a Reolink stream
        val (type, streamQuality) = when (request) {
            is StartRequest.Vlc -> 1 to 0
            is StartRequest.Reolink -> 2 to if (request.quality == ReolinkBaichuanStreamQuality.MAINSTREAM) 1 else 0
        }
        val msg = Message.obtain(null, type)
        msg.data = Bundle().apply {
            putString("session_id", sessionId)
            // Surface is Parcelable, which lets it cross the process boundary inside the Bundle.
            putParcelable("surface", request.surface)
            putInt("width", request.width.coerceAtLeast(1))
            putInt("height", request.height.coerceAtLeast(1))
            when (request) {
                is StartRequest.Vlc -> {
                    putString("url", request.playbackUrl)
                }
                is StartRequest.Reolink -> {
                    putString("uid", request.uid)
                    putString("username", request.username)
                    putString("password", request.password)
                    putInt("quality", streamQuality)
                }
            }
        }
        msg.replyTo = incomingMessenger
        send(msg)
    }

    private fun sendSimple(type: Int, allowDisposed: Boolean = false) {
        if (disposed.get() && !allowDisposed) return
        val msg = Message.obtain(null, type)
        msg.data = Bundle().apply { putString("session_id", sessionId) }
        msg.replyTo = incomingMessenger
        send(msg, requestRecoveryOnFailure = !allowDisposed)
    }

    private fun send(msg: Message, requestRecoveryOnFailure: Boolean = true) {
        // Without a connection the message is dropped silently; only pendingStart survives until
        // the next connect.
        val messenger = serviceMessenger ?: return
        try {
            messenger.send(msg)
        } catch (e: DeadObjectException) {
            serviceMessenger = null
            bound = false
            if (requestRecoveryOnFailure && !disposed.get()) {
                MediaProcessRecoveryBus.requestRecovery()
            }
        } catch (e: RemoteException) {
            // Here bound stays true, so bind() keeps returning early until a disconnect callback
            // resets it.
            serviceMessenger = null
            if (requestRecoveryOnFailure && !disposed.get()) {
                MediaProcessRecoveryBus.requestRecovery()
            }
        } catch (e: Exception) {
            if (requestRecoveryOnFailure && !disposed.get()) {
                mainHandler.post { onFailed() }
            }
        }
    }

    // Carries everything needed to rebuild the start message after a later connection.
    private sealed interface StartRequest {
        val surface: Surface
        val width: Int
        val height: Int
        data class Vlc(override val surface: Surface, override val width: Int, override val height: Int, val playbackUrl: String) : StartRequest
        data class Reolink(
            override val surface: Surface,
            override val width: Int,
            override val height: Int,
            val uid: String,
            val username: String,
            val password: String,
            val quality: ReolinkBaichuanStreamQuality
        ) : StartRequest
    }
}
