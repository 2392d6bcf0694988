/*
 * Declares a file-private interval of 1,000 milliseconds for Reolink activity.
 */
package eu.dorretix.surveillancelauncher

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

private const val REOLINK_ACTIVITY_INTERVAL_MS = 1_000L

class MediaPlaybackService : Service() {

    private val serviceJob = SupervisorJob()
    /**
     * A SupervisorJob keeps one failing session from cancelling the others.
     */
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.IO)
    private val sessions = ConcurrentHashMap<String, PlaybackSession>()
    private lateinit var libVlc: LibVLC
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        libVlc = LibVLC(
            applicationContext,
            arrayListOf(
                "--rtsp-tcp",
                "--network-caching=800",
                "--live-caching=800",
                "--no-audio",
                "--no-video-title-show",
            )
        )
        messenger = Messenger(IncomingHandler())
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // The keys are copied first because stopSession removes entries while iterating.
        sessions.keys.toList().forEach(::stopSession)
        sessions.clear()
        serviceScope.cancel()
        runCatching { libVlc.release() }
        super.onDestroy()
    }

    /**
     * Runs on the main looper, so incoming messages are handled one at a time in arrival order.
     */
    private inner class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            val sessionId = message.data.getString(EXTRA_SESSION_ID).orEmpty()
            // Messages without a session id are dropped, since every reply and map entry is keyed
            // by it.
            if (sessionId.isBlank()) return
            when (message.what) {
                MSG_START_VLC -> startVlc(sessionId, message.data, message.replyTo)
                MSG_START_REOLINK -> startReolink(sessionId, message.data, message.replyTo)
                // Completing an already completed signal has no effect, so repeated continue
                // messages are harmless.
                MSG_CONTINUE_REOLINK -> (sessions[sessionId] as? ReolinkSession)?.continueSignal?.complete(Unit)
                MSG_STOP_SESSION -> stopSession(sessionId)
                MSG_RESIZE -> sessions[sessionId]?.resize(
                    message.data.getInt(EXTRA_WIDTH, 1),
                    message.data.getInt(EXTRA_HEIGHT, 1),
                )
            }
        }
    }

    private fun startVlc(sessionId: String, data: Bundle, callback: Messenger?) {
        // Starting always replaces any session already running under this id.
        stopSession(sessionId)
        val surface = data.surfaceOrNull()
        if (surface == null) {
            sendEvent(callback, sessionId, EVENT_FAILED)
            return
        }
        val playbackUrl = data.getString(EXTRA_PLAYBACK_URL).orEmpty()
        if (playbackUrl.isBlank() || !surface.isValid) {
            // The service received the surface, so it releases it when the start is rejected.
            runCatching { surface.release() }
            sendEvent(callback, sessionId, EVENT_FAILED)
            return
        }

        val player = try {
            MediaPlayer(libVlc)
        } catch (_: Exception) {
            runCatching { surface.release() }
            sendEvent(callback, sessionId, EVENT_FAILED)
            return
        }
        val session = VlcSession(player, surface)
        sessions[sessionId] = session

        try {
            // Events from a player whose session was replaced or stopped are ignored, so a stale
            // player never reports on a reused session id.
            player.setEventListener { event ->
                if (sessions[sessionId] !== session) return@setEventListener
                when (event.type) {
                    MediaPlayer.Event.Playing -> {
                        // A ready picture sends buffering then playing, so clients always see
                        // buffering before playing.
                        sendEvent(callback, sessionId, EVENT_BUFFERING)
                        sendEvent(callback, sessionId, EVENT_PLAYING)
                    }
                    MediaPlayer.Event.Vout -> if (event.voutCount > 0) {
                        sendEvent(callback, sessionId, EVENT_BUFFERING)
                        sendEvent(callback, sessionId, EVENT_PLAYING)
                    }
                    MediaPlayer.Event.Buffering -> sendEvent(callback, sessionId, EVENT_BUFFERING)
                    MediaPlayer.Event.TimeChanged,
                    MediaPlayer.Event.PositionChanged -> sendEvent(callback, sessionId, EVENT_BUFFERING)
                    MediaPlayer.Event.EncounteredError,
                    MediaPlayer.Event.EndReached -> sendEvent(callback, sessionId, EVENT_FAILED)
                }
            }
            player.vlcVout.setVideoSurface(surface, null)
            player.vlcVout.attachViews()
            // Sizes are clamped to at least 1 since a zero or negative window size is never passed
            // on.
            player.vlcVout.setWindowSize(
                data.getInt(EXTRA_WIDTH, 1).coerceAtLeast(1),
                data.getInt(EXTRA_HEIGHT, 1).coerceAtLeast(1),
            )
            val media = createVlcMedia(playbackUrl)
            player.media = media
            // The player keeps its own reference to the media, so the local one is released right
            // after assignment.
            media.release()
            player.play()
        } catch (_: Exception) {
            // Removes only this session, so a replacement started meanwhile under the same id is
            // left alone.
            sessions.remove(sessionId, session)
            session.stop()
            sendEvent(callback, sessionId, EVENT_FAILED)
        }
    }

    private fun createVlcMedia(playbackUrl: String): Media {
        return Media(libVlc, Uri.parse(playbackUrl)).apply {
            // Hardware decoding is turned off when the device fingerprint names a Rockchip SoC.
            setHWDecoderEnabled(!isRockchipMediaCodecDevice(), false)
            addOption(":rtsp-tcp")
            addOption(":network-caching=800")
            addOption(":live-caching=800")
            addOption(":no-audio")
            addOption(":drop-late-frames")
            addOption(":skip-frames")
        }
    }

    private fun startReolink(sessionId: String, data: Bundle, callback: Messenger?) {
        stopSession(sessionId)
        val surface = data.surfaceOrNull()
        if (surface == null) {
            sendEvent(callback, sessionId, EVENT_FAILED)
            return
        }
        if (!surface.isValid) {
            runCatching { surface.release() }
            sendEvent(callback, sessionId, EVENT_FAILED)
            return
        }

        val uid = data.getString(EXTRA_REOLINK_UID).orEmpty()
        val username = data.getString(EXTRA_REOLINK_USERNAME).orEmpty()
        val password = data.getString(EXTRA_REOLINK_PASSWORD).orEmpty()
        // Only 1 selects the main stream; a missing key reads as 0 and gives the substream.
        val quality = if (data.getInt(EXTRA_REOLINK_QUALITY) == MediaPlaybackProtocol.QUALITY_MAINSTREAM) {
            ReolinkBaichuanStreamQuality.MAINSTREAM
        } else {
            ReolinkBaichuanStreamQuality.SUBSTREAM
        }
        val continueSignal = CompletableDeferred<Unit>()
        // One daemon thread per session, named with the last 8 characters of the session id; it is
        // also handed to the player for its own work.
        val dispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ReolinkMedia-${sessionId.takeLast(8)}").apply { isDaemon = true }
        }.asCoroutineDispatcher()
        // Holds the session object that the coroutine removes from the map when it ends, so it
        // must be the same instance that is stored in sessions.
        lateinit var remoteSession: ReolinkSession
        // Started lazily so that remoteSession is assigned before the body can run; the finally
        // block below reads it, and reading it earlier would throw.
        val job = serviceScope.launch(dispatcher, start = CoroutineStart.LAZY) {
            try {
                when (val result = ReolinkUidConnectionProbe.connectAuthenticated(uid, username, password)) {
                    is ReolinkUidSessionResult.Success -> {
                        try {
                            val localIp = result.session.mappedSession.info.localDeviceEndpoint?.host?.trim().orEmpty()
                            if (localIp.isNotBlank()) {
                                sendEvent(callback, sessionId, EVENT_REOLINK_READY, localIp)
                                // If no continue message arrives within 12 s, playback proceeds
                                // anyway; only cancellation of the coroutine stops it here.
                                val shouldContinue = withTimeoutOrNull(12_000) {
                                    continueSignal.await()
                                    true
                                } ?: true
                                if (!shouldContinue || !isActive) {
                                    return@launch
                                }
                            }

                            var lastProgressEventRealtimeMs = 0L
                            val playbackResult = ReolinkBaichuanVideoStream.play(
                                result.session,
                                surface,
                                quality,
                                dispatcher,
                                { _, _ -> sendEvent(callback, sessionId, EVENT_PLAYING) },
                                {
                                    val now = SystemClock.elapsedRealtime()
                                    // Throttles progress to at most one buffering event per
                                    // second, e.g. frames at 0, 400 and 1,100 ms send events at 0
                                    // and 1,100 only.
                                    if (now - lastProgressEventRealtimeMs >= REOLINK_ACTIVITY_INTERVAL_MS) {
                                        lastProgressEventRealtimeMs = now
                                        sendEvent(callback, sessionId, EVENT_BUFFERING)
                                    }
                                },
                            )
                            when (playbackResult) {
                                ReolinkBaichuanVideoPlaybackResult.Ended -> {
                                    // A cancelled job is a deliberate stop, so an ended stream
                                    // reports failure only while still active.
                                    if (isActive) sendEvent(callback, sessionId, EVENT_FAILED)
                                }

                                ReolinkBaichuanVideoPlaybackResult.StartRejected,
                                ReolinkBaichuanVideoPlaybackResult.Timeout,
                                ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed,
                                ReolinkBaichuanVideoPlaybackResult.DecodeFailed,
                                ReolinkBaichuanVideoPlaybackResult.TransportError -> {
                                    sendEvent(callback, sessionId, EVENT_FAILED)
                                }
                            }
                        } finally {
                            // Closes the camera session whether playback ended, failed or was
                            // cancelled.
                            result.session.close()
                        }
                    }

                    ReolinkUidSessionResult.InvalidUid,
                    ReolinkUidSessionResult.DeviceNotFound,
                    ReolinkUidSessionResult.InvalidCredentials,
                    ReolinkUidSessionResult.NetworkUnavailable,
                    ReolinkUidSessionResult.DirectConnectionFailed,
                    ReolinkUidSessionResult.LoginFailed -> {
                        sendEvent(callback, sessionId, EVENT_FAILED)
                    }
                }
            } catch (_: CancellationException) {
                // A stopped session ends quietly, without a failure event.
            } catch (_: Exception) {
                sendEvent(callback, sessionId, EVENT_FAILED)
            } finally {
                // The two-argument remove only drops this session; a newer session already started
                // under the same id stays in the map.
                sessions.remove(sessionId, remoteSession)
                // The Reolink coroutine owns the surface and releases it on every exit path;
                // ReolinkSession.stop only cancels the job.
                runCatching { surface.release() }
            }
        }
        remoteSession = ReolinkSession(job, continueSignal, dispatcher, surface)
        sessions[sessionId] = remoteSession
        Log.i(TAG, "Parallele Reolink-Session gestartet: session=${sessionId.takeLast(8)}")
        job.start()
    }

    private fun stopSession(sessionId: String) {
        sessions.remove(sessionId)?.stop()
    }

    private fun sendEvent(callback: Messenger?, sessionId: String, what: Int, localIp: String? = null) {
        if (callback == null) return
        val message = Message.obtain(null, what)
        message.data = Bundle().apply {
            putString(EXTRA_SESSION_ID, sessionId)
            if (!localIp.isNullOrBlank()) putString(EXTRA_LOCAL_IP, localIp)
        }
        try {
            // A RemoteException means the client is gone; the event is dropped and playback
            // continues.
            callback.send(message)
        } catch (_: RemoteException) {
        }
    }

    private fun Bundle.surfaceOrNull(): Surface? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelable(EXTRA_SURFACE, Surface::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelable(EXTRA_SURFACE)
        }
    }

    private fun isRockchipMediaCodecDevice(): Boolean {
        // For example "rk3568 rk3568_r ..." in lowercase matches "rk35"; SOC_MODEL exists only
        // from API 31, so an empty string stands in below that.
        val fingerprint = listOf(
            Build.HARDWARE,
            Build.BOARD,
            Build.DEVICE,
            Build.PRODUCT,
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else "",
        ).joinToString(" ").lowercase(Locale.ROOT)
        return fingerprint.contains("rockchip") ||
            fingerprint.contains("rk33") ||
            fingerprint.contains("rk35") ||
            fingerprint.contains("rk356") ||
            fingerprint.contains("rk358")
    }

    private interface PlaybackSession {
        val surface: Surface
        fun stop()
        /**
         * Sessions that cannot resize keep this no-op.
         */
        fun resize(width: Int, height: Int) = Unit
    }

    private class VlcSession(
        val player: MediaPlayer,
        override val surface: Surface,
    ) : PlaybackSession {
        private val stopped = AtomicBoolean(false)

        override fun stop() {
            // compareAndSet makes stop idempotent; onDestroy, a replacing start and a stop message
            // can all reach the same session.
            if (!stopped.compareAndSet(false, true)) return
            runCatching { player.setEventListener(null) }
            runCatching { player.stop() }
            runCatching { player.vlcVout.detachViews() }
            runCatching { player.release() }
            runCatching { surface.release() }
        }

        override fun resize(width: Int, height: Int) {
            if (stopped.get()) return
            runCatching {
                player.vlcVout.setWindowSize(width.coerceAtLeast(1), height.coerceAtLeast(1))
            }
        }
    }

    private class ReolinkSession(
        val job: Job,
        val continueSignal: CompletableDeferred<Unit>,
        private val dispatcher: ExecutorCoroutineDispatcher,
        override val surface: Surface,
    ) : PlaybackSession {
        private val stopped = AtomicBoolean(false)

        init {
            // Closes the single-thread dispatcher however the job ends (normal end, failure or
            // cancel), so its thread does not outlive the session.
            job.invokeOnCompletion { dispatcher.close() }
        }

        override fun stop() {
            if (!stopped.compareAndSet(false, true)) return
            job.cancel()
        }
    }

    private companion object {
        private const val TAG = "ReolinkMedia"
        private const val MSG_START_VLC = 1
        private const val MSG_START_REOLINK = 2
        private const val MSG_CONTINUE_REOLINK = 3
        private const val MSG_STOP_SESSION = 4
        private const val MSG_RESIZE = 5
        private const val EVENT_PLAYING = 101
        private const val EVENT_FAILED = 102
        private const val EVENT_BUFFERING = 103
        const val EVENT_REOLINK_READY = 104
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_LOCAL_IP = "local_ip"
        const val EXTRA_PLAYBACK_URL = "url"
        const val EXTRA_SURFACE = "surface"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_REOLINK_UID = "uid"
        const val EXTRA_REOLINK_USERNAME = "username"
        const val EXTRA_REOLINK_PASSWORD = "password"
        const val EXTRA_REOLINK_QUALITY = "quality"
    }
}
