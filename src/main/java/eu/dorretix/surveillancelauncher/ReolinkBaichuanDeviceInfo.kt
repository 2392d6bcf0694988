/*
 * Asks an authenticated Baichuan UDP session for the device name, returning null on rejection,
 * timeout or any thrown error. queryDeviceName builds a 24-byte request with no body and sends it
 * in a UDP envelope through sendDatagram. It then polls receiveDatagram until a 2.5 s deadline and
 * unwraps each matching datagram. Payloads are acknowledged strictly in sequence order and fed to
 * a FrameAssembler, which rebuilds whole frames. parseResponse decrypts each frame, and the result
 * must match both command and message id before the name tag is read from its XML body.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import java.net.DatagramPacket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ReolinkBaichuanDeviceInfo {
    private const val HOST_CHANNEL_ID = 250
    private const val MESSAGE_NUMBER = 1
    private const val CLASS_MODERN = 0x6414
    private const val CMD_GET_DEV_INFO = 80
    private const val TIMEOUT_MS = 2_500L
    private const val RECEIVE_BUFFER_BYTES = 65_536
    /**
     * Upper bound for a frame's declared body length; FrameAssembler treats a larger value as a
     * false header match.
     */
    private const val MAX_BODY_BYTES = 256 * 1024
    /**
     * Size of both the request and every parsed frame header; body lengths count only the bytes
     * after it.
     */
    private const val HEADER_BYTES = 24
    private const val LOG_TAG = "ReolinkBaichuan"
    private val BC_MAGIC = byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0xBC.toByte(), 0x0A)
    private val UDP_BC_MAGIC = byteArrayOf(0x10, 0xCF.toByte(), 0x87.toByte(), 0x2A)
    private val UDP_ACK_MAGIC = byteArrayOf(0x20, 0xCF.toByte(), 0x87.toByte(), 0x2A)
    private val P2P_CONTROL_MAGIC = byteArrayOf(0x3A, 0xCF.toByte(), 0x87.toByte(), 0x2A)
    private val AES_IV = "0123456789abcdef".toByteArray(Charsets.US_ASCII)

    suspend fun queryDeviceName(session: ReolinkBaichuanAuthenticatedSession): String? = withContext(Dispatchers.IO) {
        runCatching {
            val request = buildRequest()
            val expectedFullMessageId = fullMessageId(HOST_CHANNEL_ID, MESSAGE_NUMBER)
            sendDatagram(session, request, session.takeNextSendSequence())
            val assembler = FrameAssembler()
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            // -1 means nothing has been accepted yet, so the first valid datagram sets the
            // starting sequence whatever its number.
            var highestReceivedSequence = -1L
            while (System.currentTimeMillis() < deadline) {
                // A timeout or a datagram from another peer gives null, and the loop then
                // re-checks the deadline.
                val datagram = receiveDatagram(session) ?: continue
                if (datagram.startsWithBytes(UDP_ACK_MAGIC) || datagram.startsWithBytes(P2P_CONTROL_MAGIC)) continue
                if (!datagram.startsWithBytes(UDP_BC_MAGIC)) continue
                val payload = unwrapDatagram(session, datagram) ?: continue
                // Only the next packet in order is accepted; anything else re-acknowledges the last one.
                val expectedSequence = if (highestReceivedSequence < 0L) {
                    payload.sequence
                } else {
                    highestReceivedSequence + 1L
                }
                // Example with highest 5: sequence 6 is accepted, while 8 (a gap) or 5 and below
                // (a repeat) only re-send the acknowledgement for 5 and are dropped.
                if (payload.sequence > highestReceivedSequence) {
                    if (payload.sequence != expectedSequence) {
                        sendAck(session, highestReceivedSequence)
                        continue
                    }
                    highestReceivedSequence = payload.sequence
                } else {
                    sendAck(session, highestReceivedSequence)
                    continue
                }
                // The accepted sequence is acknowledged before its content is examined, so frames
                // that later prove irrelevant are confirmed too.
                sendAck(session, highestReceivedSequence)
                // One payload may hold part of a frame or several frames; the assembler keeps
                // leftovers across loop turns.
                val frames = assembler.append(payload.payload)
                for (frame in frames) {
                    val response = parseResponse(session, frame) ?: continue
                    // The reply must carry command 80 and the same id that fullMessageId built
                    // from the request's channel and message number.
                    if (response.commandId != CMD_GET_DEV_INFO || response.fullMessageId != expectedFullMessageId) {
                        continue
                    }
                    // Codes 0, 200, 201 and 300 count as accepted; any other code ends the query
                    // with null without waiting further.
                    if (response.responseCode !in setOf(0, 200, 201, 300)) {
                        Log.d(LOG_TAG, "Baichuan Geräteinfo: cmd 80 abgelehnt; code=${response.responseCode}")
                        return@runCatching null
                    }
                    // The first matching frame ends the query, and a missing or blank name becomes
                    // null.
                    val name = xmlTagValue(response.body, "name")
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                    if (name != null) {
                        Log.i(LOG_TAG, "Baichuan Geräteinfo: Kameraname empfangen")
                    } else {
                        Log.d(LOG_TAG, "Baichuan Geräteinfo: kein Kameraname vorhanden")
                    }
                    return@runCatching name
                }
            }
            // Reached only when the deadline passes without a matching reply.
            Log.d(LOG_TAG, "Baichuan Geräteinfo: keine verwertbare cmd-80-Antwort")
            null
        }.getOrElse { error ->
            Log.d(LOG_TAG, "Baichuan Geräteinfo konnte nicht gelesen werden: ${error.javaClass.simpleName}")
            // Any exception, from the socket or from decryption, is logged by class name only and
            // becomes null.
            null
        }
    }

    /**
     * Little-endian layout: magic at 0, command at 4, body length at 8, then channel at 12 and
     * message number at 13. Code sits at 16, class at 18 and a zero int at 20, matching the
     * offsets parseResponse reads.
     */
    private fun buildRequest(): ByteArray = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN).apply {
        put(BC_MAGIC)
        putInt(CMD_GET_DEV_INFO)
        putInt(0) // len_body
        put(HOST_CHANNEL_ID.toByte()) // channel id
        put(MESSAGE_NUMBER.toByte())
        put(0)
        put(0)
        putShort(0) // response code
        putShort(CLASS_MODERN.toShort())
        putInt(0)
    }.array()

    private fun parseResponse(
        session: ReolinkBaichuanAuthenticatedSession,
        frame: ByteArray,
    ): ParsedResponse? {
        // Frames shorter than a header or lacking the magic are dropped.
        if (frame.size < HEADER_BYTES || !frame.startsWithBytes(BC_MAGIC)) return null
        val header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).apply { position(4) }
        val commandId = header.int
        val bodyLength = header.int
        // A declared body longer than the bytes present rejects the frame instead of reading past
        // its end.
        if (bodyLength < 0 || bodyLength > frame.size - HEADER_BYTES) return null
        // Bytes 12..15 read as one int give the channel in the low byte and the message number
        // above it, the layout fullMessageId builds.
        val replyFullMessageId = ByteBuffer.wrap(frame, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // The mask keeps codes above 32767 positive.
        val responseCode = ByteBuffer.wrap(frame, 16, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        val body = if (bodyLength == 0) {
            ""
        } else {
            // The body is decrypted with the session key, and trailing NUL characters are removed
            // before tag matching.
            cryptAes(frame.copyOfRange(HEADER_BYTES, HEADER_BYTES + bodyLength), session.aesKey, Cipher.DECRYPT_MODE)
                .toString(Charsets.UTF_8)
                .trimEnd('\u0000')
        }
        return ParsedResponse(commandId, replyFullMessageId, responseCode, body)
    }

    internal fun sendDatagram(
        session: ReolinkBaichuanAuthenticatedSession,
        innerPacket: ByteArray,
        sequence: Long,
    ) {
        val mapped = session.mappedSession
        // The 20-byte envelope holds prefix, device id, a zero int, the sequence truncated to 32
        // bits and the inner length, followed by the inner packet.
        val packet = ByteBuffer.allocate(20 + innerPacket.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(UDP_BC_MAGIC)
            putInt(mapped.info.deviceId.toInt())
            putInt(0)
            putInt(sequence.toInt())
            putInt(innerPacket.size)
            put(innerPacket)
        }.array()
        mapped.socket.send(DatagramPacket(packet, packet.size, mapped.peerAddress))
    }

    internal fun receiveDatagram(session: ReolinkBaichuanAuthenticatedSession): ByteArray? {
        val mapped = session.mappedSession
        val buffer = ByteArray(RECEIVE_BUFFER_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            mapped.socket.receive(packet)
            // Datagrams whose address or port differs from the mapped peer are discarded as null.
            if (packet.address != mapped.peerAddress.address || packet.port != mapped.peerAddress.port) {
                null
            } else {
                // Only the received bytes are copied out of the 64 KiB buffer.
                packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            }
        } catch (_: SocketTimeoutException) {
            // A socket read timeout is reported as null rather than thrown.
            null
        }
    }

    internal fun unwrapDatagram(
        session: ReolinkBaichuanAuthenticatedSession,
        datagram: ByteArray,
    ): UdpPayload? {
        if (datagram.size < 20 || !datagram.startsWithBytes(UDP_BC_MAGIC)) return null
        val header = ByteBuffer.wrap(datagram).order(ByteOrder.LITTLE_ENDIAN).apply { position(4) }
        // Masking reads the id as unsigned so it compares as a non-negative Long.
        val clientId = header.int.toLong() and 0xFFFF_FFFFL
        header.int // device_id; nicht für das Routing nutzen
        val packetId = header.int.toLong() and 0xFFFF_FFFFL
        val payloadLength = header.int
        // A foreign client id or a length beyond the datagram rejects it.
        if (
            clientId != session.mappedSession.info.clientId ||
            payloadLength < 0 ||
            payloadLength > datagram.size - 20
        ) {
            return null
        }
        return UdpPayload(packetId, datagram.copyOfRange(20, 20 + payloadLength))
    }

    internal fun sendAck(
        session: ReolinkBaichuanAuthenticatedSession,
        highestReceivedSequence: Long,
    ) {
        // Nothing is acknowledged before a first sequence has been accepted.
        if (highestReceivedSequence < 0L) return
        val mapped = session.mappedSession
        // The 28 bytes are prefix, device id, eight zero bytes, the highest accepted sequence and
        // two zero ints.
        val ack = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(UDP_ACK_MAGIC)
            putInt(mapped.info.deviceId.toInt())
            putLong(0L)
            putInt(highestReceivedSequence.toInt())
            putInt(0)
            putInt(0)
        }.array()
        mapped.socket.send(DatagramPacket(ack, ack.size, mapped.peerAddress))
    }

    internal fun cryptAes(input: ByteArray, key: ByteArray, mode: Int): ByteArray {
        // CFB without padding keeps output as long as input, so bodies need no block alignment,
        // and every call uses the same fixed IV.
        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(AES_IV))
        return cipher.doFinal(input)
    }

    internal fun xmlTagValue(xml: String, tag: String): String? {
        // Matching ignores case and uses the first match only, and content containing '<' fails to
        // match. Example: "<Name> Cam </name>" gives "Cam".
        val pattern = Regex("<$tag>\\s*([^<]*)\\s*</$tag>", RegexOption.IGNORE_CASE)
        return pattern.find(xml)?.groupValues?.getOrNull(1)?.trim()
    }

    /**
     * The message number is masked to 24 bits and placed above the channel byte, so channel 250
     * with message 1 gives 250 + 256 = 506.
     */
    internal fun fullMessageId(channelId: Int, messageNumber: Int): Int = channelId or ((messageNumber and 0x00FF_FFFF) shl 8)

    private fun ByteArray.startsWithBytes(prefix: ByteArray): Boolean {
        if (size < prefix.size) return false
        for (index in prefix.indices) {
            if (this[index] != prefix[index]) return false
        }
        return true
    }

    /**
     * Header fields and decrypted body of one frame; the body is empty when the declared length is
     * zero.
     */
    private data class ParsedResponse(
        val commandId: Int,
        val fullMessageId: Int,
        val responseCode: Int,
        val body: String,
    )

    /**
     * The envelope sequence, read unsigned, together with the inner bytes it carried.
     */
    internal data class UdpPayload(
        val sequence: Long,
        val payload: ByteArray,
    )

    /**
     * Keeps unconsumed bytes between append calls, so one instance follows a single ordered stream
     * of payloads.
     */
    internal class FrameAssembler {
        private var pending = ByteArray(0)

        fun append(fragment: ByteArray): List<ByteArray> {
            if (fragment.isEmpty()) return emptyList()
            // The first fragment is copied so that pending never shares the caller's array.
            pending = if (pending.isEmpty()) fragment.copyOf() else pending + fragment
            val result = mutableListOf<ByteArray>()
            while (true) {
                val start = indexOfBytes(pending, BC_MAGIC)
                if (start < 0) {
                    // With no magic found, only the last three bytes are kept, because they could
                    // begin a magic split across fragments.
                    pending = pending.takeLast(BC_MAGIC.size - 1).toByteArray()
                    break
                }
                // Bytes before the magic are discarded.
                if (start > 0) pending = pending.copyOfRange(start, pending.size)
                // The full header must arrive before the length at offset 8 can be read.
                if (pending.size < HEADER_BYTES) break
                val body = ByteBuffer.wrap(pending, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
                // An out-of-range length is treated as a false match, so one byte is dropped and
                // the search repeats.
                if (body < 0 || body > MAX_BODY_BYTES) {
                    pending = pending.copyOfRange(1, pending.size)
                    continue
                }
                val total = HEADER_BYTES + body
                // Example: a body of 100 needs 124 bytes, so with 110 pending the loop waits for
                // more.
                if (pending.size < total) break
                result.add(pending.copyOfRange(0, total))
                // Bytes after the frame stay pending while the loop looks for the next frame.
                pending = if (pending.size == total) {
                    ByteArray(0)
                } else {
                    pending.copyOfRange(total, pending.size)
                }
            }
            return result
        }

        /**
         * Linear scan returning the first index where the needle matches, or -1.
         */
        private fun indexOfBytes(bytes: ByteArray, needle: ByteArray): Int {
            if (needle.isEmpty()) return 0
            if (bytes.size < needle.size) return -1
            for (index in 0..(bytes.size - needle.size)) {
                var matches = true
                for (nestedIndex in needle.indices) {
                    if (bytes[index + nestedIndex] != needle[nestedIndex]) {
                        matches = false
                        break
                    }
                }
                if (matches) return index
            }
            return -1
        }
    }
}
