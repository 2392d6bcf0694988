package eu.dorretix.surveillancelauncher

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Video of an authenticated Baichuan session. One video request (cmd 3, "Preview" with the chosen
 * stream) goes out in the same UDP and message framing as ReolinkBaichuanDeviceInfo; the replies
 * to it carry the media stream, whose video frames (H.264 or H.265) are fed to a MediaCodec
 * decoder, rendering onto the Surface when one is given.
 */
internal object ReolinkBaichuanVideoStream {
    private const val LOG_TAG = "ReolinkBaichuan"
    private const val CMD_VIDEO = 3
    private const val CHANNEL_ID = 0
    // Login used message number 0 and the device-info query 1.
    private const val MESSAGE_NUMBER = 2
    private const val CLASS_MODERN = 0x6414
    private const val HEADER_BYTES = 24
    private const val START_TIMEOUT_MS = 6_000L
    private const val FIRST_FRAME_TIMEOUT_MS = 15_000L
    private const val STREAM_IDLE_TIMEOUT_MS = 10_000L
    private const val CODEC_TIMEOUT_US = 10_000L
    private const val INPUT_BUFFER_ATTEMPTS = 50
    private const val MAX_FRAME_BYTES = 4 * 1024 * 1024
    // Only a size hint for the decoder's buffers; the decoder reads the real size from the stream.
    private const val DEFAULT_WIDTH_HINT = 1920
    private const val DEFAULT_HEIGHT_HINT = 1080
    private val ACCEPTED_CODES = setOf(0, 200, 201, 300)

    // Media packet magics, read as little-endian ints: "1001"/"1002" stream info, "x0dc" key frame,
    // "x1dc" other video frame, "05wb" AAC and "01wb" ADPCM audio.
    private const val MAGIC_INFO_V1 = 0x31303031
    private const val MAGIC_INFO_V2 = 0x32303031
    private const val MAGIC_IFRAME_FIRST = 0x63643030
    private const val MAGIC_IFRAME_LAST = 0x63643039
    private const val MAGIC_PFRAME_FIRST = 0x63643130
    private const val MAGIC_PFRAME_LAST = 0x63643139
    private const val MAGIC_AUDIO_AAC = 0x62773530
    private const val MAGIC_AUDIO_ADPCM = 0x62773130
    private const val VIDEO_HEADER_BYTES = 24
    private const val AUDIO_HEADER_BYTES = 8
    private const val MEDIA_PADDING = 8

    /**
     * Plays the chosen stream on the surface until the stream ends or the calling coroutine is
     * cancelled. The blocking work runs on dispatcher.
     */
    suspend fun play(
        session: ReolinkBaichuanAuthenticatedSession,
        surface: Surface,
        quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        onFirstFrame: (width: Int, height: Int) -> Unit,
        onFrameActivity: () -> Unit = {}
    ): ReolinkBaichuanVideoPlaybackResult = withContext(dispatcher) {
        playResult(surface, session, quality, onFirstFrame, onFrameActivity)
    }

    internal suspend fun playResult(
        surface: Surface,
        session: ReolinkBaichuanAuthenticatedSession,
        quality: ReolinkBaichuanStreamQuality,
        onFirstFrame: (width: Int, height: Int) -> Unit,
        onFrameActivity: () -> Unit
    ): ReolinkBaichuanVideoPlaybackResult {
        // An invalid surface is reported as CodecConfigFailed without opening the stream, so callers
        // handle it like a codec setup failure.
        if (!surface.isValid) {
            return ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed
        }
        return when (val result = runDecoderInternal(session, surface, consumeMessages = true, quality, onFirstFrame, onFrameActivity)) {
            is ReolinkBaichuanVideoDecoderProbeResult.Success -> ReolinkBaichuanVideoPlaybackResult.Ended
            ReolinkBaichuanVideoDecoderProbeResult.StartRejected -> ReolinkBaichuanVideoPlaybackResult.StartRejected
            ReolinkBaichuanVideoDecoderProbeResult.Timeout -> ReolinkBaichuanVideoPlaybackResult.Timeout
            ReolinkBaichuanVideoDecoderProbeResult.CodecConfigFailed -> ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed
            ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed -> ReolinkBaichuanVideoPlaybackResult.DecodeFailed
            ReolinkBaichuanVideoDecoderProbeResult.TransportError -> ReolinkBaichuanVideoPlaybackResult.TransportError
        }
    }

    /**
     * Same decoder run without surface or callbacks; result returned unmapped.
     */
    internal suspend fun probeDecoder(
        session: ReolinkBaichuanAuthenticatedSession,
        quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM
    ): ReolinkBaichuanVideoDecoderProbeResult =
        runDecoderInternal(session, surface = null, consumeMessages = false, quality, onFirstFrame = null, onFrameActivity = null)

    /**
     * Requests the stream and decodes it. With consumeMessages the stream is read until it ends
     * (no media for 10 s, or a reply that no longer carries an accepted code) and a Success means
     * it ran and ended; without it the run stops at the first decoded frame. Blocking socket reads
     * last at most the socket timeout, so cancellation of the calling coroutine is seen between
     * them.
     */
    internal suspend fun runDecoderInternal(
        session: ReolinkBaichuanAuthenticatedSession,
        surface: Surface?,
        consumeMessages: Boolean,
        quality: ReolinkBaichuanStreamQuality,
        onFirstFrame: ((width: Int, height: Int) -> Unit)?,
        onFrameActivity: (() -> Unit)?
    ): ReolinkBaichuanVideoDecoderProbeResult {
        val reader = MediaPacketReader()
        val decoder = FrameDecoder(surface, reader, onFirstFrame, onFrameActivity)
        try {
            val expectedFullMessageId = ReolinkBaichuanDeviceInfo.fullMessageId(CHANNEL_ID, MESSAGE_NUMBER)
            ReolinkBaichuanDeviceInfo.sendDatagram(session, buildStartRequest(session, quality), session.takeNextSendSequence())
            Log.i(LOG_TAG, "Baichuan Video-Anfrage gesendet: stream=${streamType(quality)}")
            val assembler = ReolinkBaichuanDeviceInfo.FrameAssembler()
            val startedAt = System.currentTimeMillis()
            var lastMediaAt = startedAt
            var accepted = false
            var highestReceivedSequence = -1L
            while (true) {
                currentCoroutineContext().ensureActive()
                val now = System.currentTimeMillis()
                if (!accepted && now - startedAt >= START_TIMEOUT_MS) {
                    Log.w(LOG_TAG, "Baichuan Video: keine Antwort auf die Anfrage")
                    return ReolinkBaichuanVideoDecoderProbeResult.Timeout
                }
                if (decoder.decodedFrames == 0 && now - startedAt >= FIRST_FRAME_TIMEOUT_MS) {
                    Log.w(LOG_TAG, "Baichuan Video: kein Bild dekodiert, Frames übergeben=${decoder.queuedFrames}")
                    return if (decoder.queuedFrames > 0) {
                        ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
                    } else {
                        ReolinkBaichuanVideoDecoderProbeResult.Timeout
                    }
                }
                if (decoder.decodedFrames > 0 && now - lastMediaAt >= STREAM_IDLE_TIMEOUT_MS) {
                    Log.i(LOG_TAG, "Baichuan Video beendet: keine Mediendaten mehr")
                    return decoder.success()
                }

                val datagram = ReolinkBaichuanDeviceInfo.receiveDatagram(session) ?: continue
                val payload = ReolinkBaichuanDeviceInfo.unwrapDatagram(session, datagram) ?: continue
                // Same in-order rule as the device-info query: only the next packet is taken, and
                // anything else re-acknowledges the last one so the peer resends.
                val expectedSequence = if (highestReceivedSequence < 0L) payload.sequence else highestReceivedSequence + 1L
                if (payload.sequence <= highestReceivedSequence || payload.sequence != expectedSequence) {
                    ReolinkBaichuanDeviceInfo.sendAck(session, highestReceivedSequence)
                    continue
                }
                highestReceivedSequence = payload.sequence
                ReolinkBaichuanDeviceInfo.sendAck(session, highestReceivedSequence)

                for (frame in assembler.append(payload.payload)) {
                    val message = parseMessage(session, frame) ?: continue
                    if (message.commandId != CMD_VIDEO || message.fullMessageId != expectedFullMessageId) continue
                    if (message.responseCode !in ACCEPTED_CODES) {
                        Log.i(LOG_TAG, "Baichuan Video: code=${message.responseCode}")
                        return if (decoder.decodedFrames > 0) {
                            decoder.success()
                        } else {
                            ReolinkBaichuanVideoDecoderProbeResult.StartRejected
                        }
                    }
                    accepted = true
                    val media = message.binaryPayload ?: continue
                    lastMediaAt = System.currentTimeMillis()
                    for (videoFrame in reader.append(media)) {
                        decoder.feed(videoFrame)?.let { return it }
                    }
                }
                decoder.drain()?.let { return it }
                if (!consumeMessages && decoder.decodedFrames > 0) {
                    return decoder.success()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Baichuan Video Transportfehler: ${e.javaClass.simpleName}")
            return ReolinkBaichuanVideoDecoderProbeResult.TransportError
        } finally {
            decoder.release()
        }
    }

    private fun streamType(quality: ReolinkBaichuanStreamQuality): String = when (quality) {
        ReolinkBaichuanStreamQuality.MAINSTREAM -> "mainStream"
        ReolinkBaichuanStreamQuality.SUBSTREAM -> "subStream"
    }

    /**
     * 24-byte modern header (payload offset 0: the whole body is the XML) and the AES-encrypted
     * Preview body; handle 0 is the main stream, 1 the substream.
     */
    private fun buildStartRequest(
        session: ReolinkBaichuanAuthenticatedSession,
        quality: ReolinkBaichuanStreamQuality
    ): ByteArray {
        val handle = if (quality == ReolinkBaichuanStreamQuality.MAINSTREAM) 0 else 1
        val xml = """
            <?xml version="1.0" encoding="UTF-8" ?>
            <body>
            <Preview version="1.1">
            <channelId>$CHANNEL_ID</channelId>
            <handle>$handle</handle>
            <streamType>${streamType(quality)}</streamType>
            </Preview>
            </body>
        """.trimIndent() + "\n"
        val body = ReolinkBaichuanDeviceInfo.cryptAes(xml.toByteArray(Charsets.UTF_8), session.aesKey, Cipher.ENCRYPT_MODE)
        return ByteBuffer.allocate(HEADER_BYTES + body.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0xBC.toByte(), 0x0A))
            putInt(CMD_VIDEO)
            putInt(body.size)
            put(CHANNEL_ID.toByte())
            put(MESSAGE_NUMBER.toByte())
            put(0)
            put(0)
            putShort(0) // response code
            putShort(CLASS_MODERN.toShort())
            putInt(0) // payload offset
            put(body)
        }.array()
    }

    /**
     * A reply whose payload offset (bytes 20..23) is inside the body starts with an AES-encrypted
     * extension; when that extension says binaryData 1, the rest of the body is media bytes, which
     * are not encrypted. Other replies carry only XML and give a null binaryPayload.
     */
    private fun parseMessage(session: ReolinkBaichuanAuthenticatedSession, frame: ByteArray): VideoMessage? {
        if (frame.size < HEADER_BYTES) return null
        val header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).apply { position(4) }
        val commandId = header.int
        val bodyLength = header.int
        val fullMessageId = header.int
        val responseCode = header.short.toInt() and 0xFFFF
        header.short // class
        val payloadOffset = header.int
        if (bodyLength < 0 || bodyLength > frame.size - HEADER_BYTES) return null
        if (payloadOffset <= 0 || payloadOffset > bodyLength) {
            return VideoMessage(commandId, fullMessageId, responseCode, null)
        }
        val extension = ReolinkBaichuanDeviceInfo.cryptAes(
            frame.copyOfRange(HEADER_BYTES, HEADER_BYTES + payloadOffset),
            session.aesKey,
            Cipher.DECRYPT_MODE
        ).toString(Charsets.UTF_8)
        val binary = ReolinkBaichuanDeviceInfo.xmlTagValue(extension, "binaryData") == "1"
        val media = if (binary) frame.copyOfRange(HEADER_BYTES + payloadOffset, HEADER_BYTES + bodyLength) else null
        return VideoMessage(commandId, fullMessageId, responseCode, media)
    }

    private class VideoMessage(
        val commandId: Int,
        val fullMessageId: Int,
        val responseCode: Int,
        val binaryPayload: ByteArray?
    )

    private class VideoFrame(
        val codec: BaichuanVideoCodec,
        val keyFrame: Boolean,
        val data: ByteArray,
        val presentationTimeUs: Long
    )

    /**
     * Splits the media byte stream, which runs on across replies, into packets. Each packet starts
     * with its magic; video packets have a 24-byte header (magic, codec "H264"/"H265", data size,
     * extra header size, timestamp in microseconds, one unused word), then the extra header, the
     * Annex-B data and zero padding to 8 bytes. Audio packets are skipped; stream info packets give
     * the picture size. Unknown bytes are skipped one at a time until a magic is found again.
     */
    private class MediaPacketReader {
        private var pending = ByteArray(0)
        var infoWidth = 0
            private set
        var infoHeight = 0
            private set

        fun append(bytes: ByteArray): List<VideoFrame> {
            pending = if (pending.isEmpty()) bytes.copyOf() else pending + bytes
            val frames = mutableListOf<VideoFrame>()
            var position = 0
            while (pending.size - position >= AUDIO_HEADER_BYTES) {
                val buffer = ByteBuffer.wrap(pending, position, pending.size - position).order(ByteOrder.LITTLE_ENDIAN)
                val available = pending.size - position
                val magic = buffer.int
                when (magic) {
                    MAGIC_INFO_V1, MAGIC_INFO_V2 -> {
                        val headerSize = buffer.int
                        if (headerSize < 16 || headerSize > 1024) {
                            position++
                            continue
                        }
                        if (available < headerSize) break
                        infoWidth = buffer.int
                        infoHeight = buffer.int
                        position += headerSize
                    }

                    in MAGIC_IFRAME_FIRST..MAGIC_IFRAME_LAST, in MAGIC_PFRAME_FIRST..MAGIC_PFRAME_LAST -> {
                        if (available < VIDEO_HEADER_BYTES) break
                        val codecName = String(pending, position + 4, 4, Charsets.US_ASCII)
                        val codec = when (codecName) {
                            "H264" -> BaichuanVideoCodec.H264
                            "H265" -> BaichuanVideoCodec.H265
                            else -> null
                        }
                        buffer.int // codec name
                        val dataSize = buffer.int
                        val extraHeaderSize = buffer.int
                        val timestampUs = buffer.int.toLong() and 0xFFFF_FFFFL
                        if (codec == null || dataSize !in 0..MAX_FRAME_BYTES || extraHeaderSize !in 0..1024) {
                            position++
                            continue
                        }
                        val total = VIDEO_HEADER_BYTES + extraHeaderSize + dataSize + padding(dataSize)
                        if (available < total) break
                        val dataStart = position + VIDEO_HEADER_BYTES + extraHeaderSize
                        frames += VideoFrame(
                            codec = codec,
                            keyFrame = magic in MAGIC_IFRAME_FIRST..MAGIC_IFRAME_LAST,
                            data = pending.copyOfRange(dataStart, dataStart + dataSize),
                            presentationTimeUs = timestampUs
                        )
                        position += total
                    }

                    MAGIC_AUDIO_AAC, MAGIC_AUDIO_ADPCM -> {
                        val dataSize = buffer.short.toInt() and 0xFFFF
                        val total = AUDIO_HEADER_BYTES + dataSize + padding(dataSize)
                        if (available < total) break
                        position += total
                    }

                    else -> position++
                }
            }
            pending = pending.copyOfRange(position, pending.size)
            return frames
        }

        private fun padding(size: Int): Int = (MEDIA_PADDING - size % MEDIA_PADDING) % MEDIA_PADDING
    }

    /**
     * Starts the decoder at the first key frame, with the codec that frame names, and renders every
     * decoded picture onto the surface (or drops it when there is none).
     */
    private class FrameDecoder(
        private val surface: Surface?,
        private val reader: MediaPacketReader,
        private val onFirstFrame: ((width: Int, height: Int) -> Unit)?,
        private val onFrameActivity: (() -> Unit)?
    ) {
        private var codec: MediaCodec? = null
        private val bufferInfo = MediaCodec.BufferInfo()
        private var width = 0
        private var height = 0
        var queuedFrames = 0
            private set
        var decodedFrames = 0
            private set

        fun success(): ReolinkBaichuanVideoDecoderProbeResult =
            ReolinkBaichuanVideoDecoderProbeResult.Success(width, height, decodedFrames)

        /**
         * Returns a failure result, or null when the frame was queued or skipped (frames before
         * the first key frame cannot be decoded).
         */
        fun feed(frame: VideoFrame): ReolinkBaichuanVideoDecoderProbeResult? {
            val active = codec ?: run {
                if (!frame.keyFrame) return null
                start(frame.codec) ?: return ReolinkBaichuanVideoDecoderProbeResult.CodecConfigFailed
            }
            return try {
                var index = -1
                for (attempt in 0 until INPUT_BUFFER_ATTEMPTS) {
                    index = active.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (index >= 0) break
                    drain()?.let { return it }
                }
                if (index < 0) return ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
                val input = active.getInputBuffer(index) ?: return ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
                if (frame.data.size > input.capacity()) return ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
                input.clear()
                input.put(frame.data)
                active.queueInputBuffer(
                    index,
                    0,
                    frame.data.size,
                    frame.presentationTimeUs,
                    if (frame.keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                )
                queuedFrames++
                null
            } catch (e: IllegalStateException) {
                Log.w(LOG_TAG, "Baichuan Video: Decoder-Eingabe fehlgeschlagen (${e.javaClass.simpleName})")
                ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
            }
        }

        /**
         * Takes every picture the decoder has ready. Returns a failure result, or null.
         */
        fun drain(): ReolinkBaichuanVideoDecoderProbeResult? {
            val active = codec ?: return null
            try {
                while (true) {
                    val index = active.dequeueOutputBuffer(bufferInfo, 0)
                    when {
                        index == MediaCodec.INFO_TRY_AGAIN_LATER -> return null
                        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> readSize(active.outputFormat)
                        index >= 0 -> {
                            val picture = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            active.releaseOutputBuffer(index, surface != null && picture)
                            if (!picture) continue
                            decodedFrames++
                            if (decodedFrames == 1) {
                                if (width <= 0 || height <= 0) readSize(active.outputFormat)
                                Log.i(LOG_TAG, "Baichuan Video: erstes Bild ${width}x$height")
                                onFirstFrame?.invoke(width, height)
                            }
                            onFrameActivity?.invoke()
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                Log.w(LOG_TAG, "Baichuan Video: Decoder-Ausgabe fehlgeschlagen (${e.javaClass.simpleName})")
                return ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed
            }
        }

        fun release() {
            val active = codec ?: return
            codec = null
            runCatching { active.stop() }
            runCatching { active.release() }
        }

        private fun start(videoCodec: BaichuanVideoCodec): MediaCodec? {
            val mime = when (videoCodec) {
                BaichuanVideoCodec.H264 -> MediaFormat.MIMETYPE_VIDEO_AVC
                BaichuanVideoCodec.H265 -> MediaFormat.MIMETYPE_VIDEO_HEVC
            }
            val format = MediaFormat.createVideoFormat(
                mime,
                reader.infoWidth.takeIf { it > 0 } ?: DEFAULT_WIDTH_HINT,
                reader.infoHeight.takeIf { it > 0 } ?: DEFAULT_HEIGHT_HINT
            )
            val created = runCatching { MediaCodec.createDecoderByType(mime) }.getOrElse {
                Log.w(LOG_TAG, "Baichuan Video: kein Decoder für $mime (${it.javaClass.simpleName})")
                return null
            }
            return runCatching {
                created.configure(format, surface, null, 0)
                created.start()
                created
            }.getOrElse {
                Log.w(LOG_TAG, "Baichuan Video: Decoder-Konfiguration fehlgeschlagen (${it.javaClass.simpleName})")
                runCatching { created.release() }
                null
            }.also { codec = it }
        }

        /**
         * The visible size: the crop rectangle when the decoder reports one, else the full size;
         * the stream info packet's size when the decoder reports neither.
         */
        private fun readSize(format: MediaFormat) {
            val fullWidth = format.intOrZero(MediaFormat.KEY_WIDTH)
            val fullHeight = format.intOrZero(MediaFormat.KEY_HEIGHT)
            width = if (format.containsKey("crop-right")) {
                format.intOrZero("crop-right") - format.intOrZero("crop-left") + 1
            } else {
                fullWidth
            }
            height = if (format.containsKey("crop-bottom")) {
                format.intOrZero("crop-bottom") - format.intOrZero("crop-top") + 1
            } else {
                fullHeight
            }
            if (width <= 0 || height <= 0) {
                width = reader.infoWidth
                height = reader.infoHeight
            }
        }

        private fun MediaFormat.intOrZero(key: String): Int =
            if (containsKey(key)) runCatching { getInteger(key) }.getOrDefault(0) else 0
    }
}
