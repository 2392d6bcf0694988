package eu.dorretix.surveillancelauncher

import android.util.Log

import java.net.DatagramPacket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every failure path closes mappedSession. On Success, ownership of the session and of aesKey
 * passes to ReolinkBaichuanAuthenticatedSession.
 */
object ReolinkBaichuanLogin {
    private const val LOG_TAG = "ReolinkBaichuan"
    private const val REQUEST_TIMEOUT_MS = 6_000L
    private const val RECEIVE_BUFFER_BYTES = 64 * 1024
    private const val CLASS_MODERN = 0x6414
    private const val CLASS_LEGACY_REQUEST = 0x6514
    private const val CLASS_LEGACY_RESPONSE = 0x6614
    private const val CMD_LOGIN = 1
    private const val BC_MARKER = 0xdc12
    private const val HOST_CHANNEL_ID = 0xfa
    private const val SEND_ATTEMPTS = 3

    /**
     * Runs on Dispatchers.IO because the login blocks on socket receives and on Thread.sleep.
     */
    suspend fun login(
        mappedSession: ReolinkP2pMappedSession,
        username: String,
        password: String
    ): ReolinkBaichuanLoginResult = withContext(Dispatchers.IO) {
        loginInternal(
            mappedSession = mappedSession,
            username = username,
            password = password
        )
    }

    private fun loginInternal(
        mappedSession: ReolinkP2pMappedSession,
        username: String,
        password: String
    ): ReolinkBaichuanLoginResult {
        // Only the username is trimmed here. The password is trimmed only in the fallback after a
        // 401.
        val normalizedUsername = username.trim()
        if (normalizedUsername.isBlank()) {
            mappedSession.close()
            return ReolinkBaichuanLoginResult.Failure(
                ReolinkBaichuanLoginFailure.EMPTY_USERNAME
            )
        }

        val transport = ReolinkBaichuanUdpTransport(mappedSession)

        return try {
            // A blank connection nonce is treated the same as a missing one.
            val firmwareNonce = mappedSession.info.connectionNonce?.takeIf { it.isNotBlank() }
            val usesFirmwareNonce = firmwareNonce != null
            val nonce = if (!firmwareNonce.isNullOrBlank()) {
                Log.i(LOG_TAG, "Baichuan UDP Login V3: Connection-Nonce wird verwendet")
                firmwareNonce
            } else {
                // The nonce request has an empty body, so it goes out in a legacy header without
                // encryption.
                val nonceRequest = buildLegacyRequest(
                    commandId = CMD_LOGIN,
                    channelId = 0,
                    messageNumber = 0,
                    plainBody = ByteArray(0)
                )

                Log.i(
                    LOG_TAG,
                    "Baichuan UDP Login V3: kein Connection-Nonce; Legacy-Nonce-Fallback wird gesendet"
                )

                val nonceResponse = transport.exchange(
                    innerPacket = nonceRequest,
                    expectedCommandId = CMD_LOGIN,
                    expectedFullMessageId = fullMessageId(0, 0),
                    encryption = BaichuanBodyEncryption.BC,
                    aesKey = null,
                    timeoutMs = REQUEST_TIMEOUT_MS
                )

                if (nonceResponse == null) {
                    Log.w(LOG_TAG, "Baichuan Nonce-Anfrage: keine Antwort")
                    mappedSession.close()
                    return ReolinkBaichuanLoginResult.Failure(
                        ReolinkBaichuanLoginFailure.NONCE_TIMEOUT
                    )
                }

                // A null code (a legacy 20-byte reply) passes. Only a code outside 0, 200, 201 and
                // 300 fails.
                if (
                    nonceResponse.responseCode != null &&
                    nonceResponse.responseCode !in setOf(0, 200, 201, 300)
                ) {
                    mappedSession.close()
                    return ReolinkBaichuanLoginResult.Failure(
                        ReolinkBaichuanLoginFailure.NONCE_INVALID
                    )
                }

                Log.i(LOG_TAG, "Baichuan Nonce-Antwort erhalten: code=${nonceResponse.responseCode}")

                val hashingNonce = xmlTagValue(
                    xml = nonceResponse.body,
                    tag = "nonce"
                )

                // An empty <nonce></nonce> gives "", which is treated as missing.
                if (hashingNonce.isNullOrBlank()) {
                    Log.w(LOG_TAG, "Baichuan Nonce fehlt in der Antwort")
                    mappedSession.close()
                    return ReolinkBaichuanLoginResult.Failure(
                        ReolinkBaichuanLoginFailure.NONCE_INVALID
                    )
                }

                hashingNonce
            }

            val usernameHash = md5Modern("$normalizedUsername$nonce")
            val passwordHash = md5Modern("$password$nonce")
            // This is a var because a successful trimmed-password retry replaces it. The explicit
            // failure returns below zero it before closing the session.
            var aesKey = deriveAesKey(nonce = nonce, password = password)

            val loginXml = buildLoginXml(
                usernameHash = usernameHash,
                passwordHash = passwordHash
            )
            val loginPlainPayload = loginXml.toByteArray(Charsets.UTF_8)

            // The nonce and hashes are masked, and the XML is logged only by length and SHA-256.
            Log.i(
                LOG_TAG,
                "Baichuan Login-Diagnose: " +
                    "nonceLen=${nonce.length}, " +
                    "nonce=${maskDiagnosticValue(nonce)}, " +
                    "userHash=${maskDiagnosticValue(usernameHash)}, " +
                    "passwordHash=${maskDiagnosticValue(passwordHash)}, " +
                    "xmlLen=${loginPlainPayload.size}, " +
                    "xmlSha256=${sha256Hex(loginPlainPayload)}"
            )

            val modernBcRequest = buildModernBcRequest(
                commandId = CMD_LOGIN,
                channelId = 0,
                messageNumber = 0,
                plainBody = loginPlainPayload
            )

            // Retries while the camera answers 400 (not ready yet).
            fun sendLoginRequest(
                selectedLoginRequest: ByteArray
            ): BaichuanResponse? {
                // Worst case is 3 exchanges of 6 s each plus two 1.5 s pauses, about 21 s before a
                // 400 is returned.
                var attempt = 1

                while (true) {
                    if (usesFirmwareNonce) {
                        Log.i(
                            LOG_TAG,
                            "Baichuan UDP Login V3-Anfrage wird BC-verschlüsselt gesendet " +
                                "(Versuch $attempt/$SEND_ATTEMPTS)"
                        )
                    } else {
                        Log.i(
                            LOG_TAG,
                            "Baichuan Login-Anfrage wird BC-verschlüsselt gesendet " +
                                "(Versuch $attempt/$SEND_ATTEMPTS)"
                        )
                    }

                    val selectedResponse = transport.exchange(
                        innerPacket = selectedLoginRequest,
                        expectedCommandId = CMD_LOGIN,
                        expectedFullMessageId = fullMessageId(0, 0),
                        encryption = BaichuanBodyEncryption.BC,
                        aesKey = null,
                        timeoutMs = REQUEST_TIMEOUT_MS
                    )

                    if (selectedResponse == null) {
                        Log.w(LOG_TAG, "Baichuan Login-Anfrage: keine Antwort")
                        return null
                    }

                    Log.i(LOG_TAG, "Baichuan Login-Antwort erhalten: code=${selectedResponse.responseCode}")

                    // After the third 400 the response is returned as is, and it then fails as
                    // LOGIN_REJECTED.
                    if (selectedResponse.responseCode != 400 || attempt >= SEND_ATTEMPTS) {
                        return selectedResponse
                    }

                    attempt++

                    Log.i(
                        LOG_TAG,
                        "Baichuan Login: code=400, Kamera noch nicht bereit – Retry " +
                            "$attempt/$SEND_ATTEMPTS nach 1500 ms"
                    )

                    Thread.sleep(1_500L)
                }
            }

            var response = sendLoginRequest(
                selectedLoginRequest = modernBcRequest
            )

            if (response == null) {
                aesKey.fill(0)
                mappedSession.close()
                return ReolinkBaichuanLoginResult.Failure(
                    ReolinkBaichuanLoginFailure.LOGIN_TIMEOUT
                )
            }

            // The retry uses channel 250 (HOST_CHANNEL_ID), so the reply is expected with message
            // id 0xfa. If this retry gets no answer, the original 401 stands.
            if (response.responseCode == 401) {
                val fallbackFullMessageId = fullMessageId(HOST_CHANNEL_ID, 0)
                val fallbackRequest = buildModernBcRequest(
                    commandId = CMD_LOGIN,
                    channelId = HOST_CHANNEL_ID,
                    messageNumber = 0,
                    plainBody = loginPlainPayload
                )

                Log.i(
                    LOG_TAG,
                    "Baichuan Login: code=401 bei Host-ID 0; Kompatibilitätsversuch mit Host-ID 250"
                )

                val fallbackResponse = transport.exchange(
                    innerPacket = fallbackRequest,
                    expectedCommandId = CMD_LOGIN,
                    expectedFullMessageId = fallbackFullMessageId,
                    encryption = BaichuanBodyEncryption.BC,
                    aesKey = null,
                    timeoutMs = REQUEST_TIMEOUT_MS
                )

                if (fallbackResponse != null) {
                    response = fallbackResponse
                    Log.i(
                        LOG_TAG,
                        "Baichuan Login-Kompatibilitätsantwort: " +
                            "code=${response.responseCode}"
                    )
                } else {
                    Log.w(LOG_TAG, "Baichuan Login-Kompatibilitätsversuch: keine Antwort")
                }
            }

            if (response.responseCode == 401) {
                val trimmedPassword = password.trim()

                // The trimmed retry only runs when the password has edge whitespace and is not
                // empty after trimming. The username hash stays the same.
                if (trimmedPassword != password && trimmedPassword.isNotEmpty()) {
                    val trimmedPasswordHash = md5Modern("$trimmedPassword$nonce")
                    val trimmedLoginXml = buildLoginXml(
                        usernameHash = usernameHash,
                        passwordHash = trimmedPasswordHash
                    )
                    val trimmedLoginPlainPayload = trimmedLoginXml.toByteArray(Charsets.UTF_8)

                    Log.i(
                        LOG_TAG,
                        "Baichuan Login: Rand-Whitespace im Passwort erkannt; " +
                            "bereinigter Kompatibilitätsversuch"
                    )

                    val trimmedRequest = buildModernBcRequest(
                        commandId = CMD_LOGIN,
                        channelId = 0,
                        messageNumber = 0,
                        plainBody = trimmedLoginPlainPayload
                    )

                    var trimmedResponse = transport.exchange(
                        innerPacket = trimmedRequest,
                        expectedCommandId = CMD_LOGIN,
                        expectedFullMessageId = fullMessageId(0, 0),
                        encryption = BaichuanBodyEncryption.BC,
                        aesKey = null,
                        timeoutMs = REQUEST_TIMEOUT_MS
                    )

                    if (trimmedResponse != null) {
                        Log.i(
                            LOG_TAG,
                            "Baichuan Login-Whitespace-Antwort (Host-ID 0): " +
                                "code=${trimmedResponse.responseCode}"
                        )
                    }

                    if (trimmedResponse?.responseCode == 401) {
                        val trimmedFallbackResponse = transport.exchange(
                            innerPacket = buildModernBcRequest(
                                commandId = CMD_LOGIN,
                                channelId = HOST_CHANNEL_ID,
                                messageNumber = 0,
                                plainBody = trimmedLoginPlainPayload
                            ),
                            expectedCommandId = CMD_LOGIN,
                            expectedFullMessageId = fullMessageId(HOST_CHANNEL_ID, 0),
                            encryption = BaichuanBodyEncryption.BC,
                            aesKey = null,
                            timeoutMs = REQUEST_TIMEOUT_MS
                        )

                        if (trimmedFallbackResponse != null) {
                            Log.i(
                                LOG_TAG,
                                "Baichuan Login-Whitespace-Antwort " +
                                    "(Host-ID 250): code=${trimmedFallbackResponse.responseCode}"
                            )
                            trimmedResponse = trimmedFallbackResponse
                        }
                    }

                    // The key is re-derived from the trimmed password only when this retry is
                    // accepted. A null code counts as accepted.
                    if (
                        trimmedResponse != null &&
                        trimmedResponse.responseCode in setOf(0, 200, 201, 300, null)
                    ) {
                        aesKey.fill(0)

                        aesKey = deriveAesKey(
                            nonce = nonce,
                            password = trimmedPassword
                        )
                        response = trimmedResponse

                        Log.i(
                            LOG_TAG,
                            "Baichuan Login mit bereinigtem Rand-Whitespace erfolgreich"
                        )
                    }
                }
            }

            if (response.responseCode == 401) {
                aesKey.fill(0)
                mappedSession.close()

                Log.i(
                    LOG_TAG,
                    "Baichuan UID-Login abgelehnt: Zugangsdaten ungültig " +
                        "(Host-ID 0/250 und ggf. Rand-Whitespace geprüft)"
                )
                // A 401 that remains after all retries is reported as bad credentials rather than
                // as a generic failure.
                return ReolinkBaichuanLoginResult.InvalidCredentials
            }

            // Accepted codes are null, 0, 200, 201 and 300. Any other code fails here.
            if (
                response.responseCode != null &&
                response.responseCode != 0 &&
                response.responseCode != 200 &&
                response.responseCode != 201 &&
                response.responseCode != 300
            ) {
                aesKey.fill(0)
                mappedSession.close()
                return ReolinkBaichuanLoginResult.Failure(
                    ReolinkBaichuanLoginFailure.LOGIN_REJECTED
                )
            }

            // An accepted code alone is not enough. The body must start, after leading whitespace,
            // with "<?xml" or "<body".
            if (
                response.body.isNotBlank() &&
                (response.body.trimStart().startsWith("<?xml") ||
                    response.body.trimStart().startsWith("<body"))
            ) {
                Log.i(LOG_TAG, "Baichuan UID-Login erfolgreich; Zugangsdaten akzeptiert")
                ReolinkBaichuanLoginResult.Success(
                    ReolinkBaichuanAuthenticatedSession(
                        mappedSession,
                        aesKey,
                        transport.nextSendSequenceId
                    )
                )
            } else {
                aesKey.fill(0)
                mappedSession.close()
                ReolinkBaichuanLoginResult.Failure(
                    ReolinkBaichuanLoginFailure.INVALID_RESPONSE
                )
            }
        } catch (e: Exception) {
            Log.w(
                LOG_TAG,
                "Baichuan UID-Login Transportfehler: ${e.javaClass.simpleName}"
            )
            mappedSession.close()
            ReolinkBaichuanLoginResult.Failure(
                ReolinkBaichuanLoginFailure.TRANSPORT_ERROR
            )
        }
    }

    private enum class BaichuanBodyEncryption {
        BC,
        AES
    }

    /**
     * responseCode is null whenever the reply used a 20-byte header.
     */
    private data class BaichuanResponse(
        val commandId: Int,
        val fullMessageId: Int,
        val responseCode: Int?,
        val body: String
    )

    /**
     * sendSequenceId advances once per datagram sent, not once per exchange, and wraps at 2^32.
     * receiveSequenceId is -1 until the first in-order message arrives.
     */
    private class ReolinkBaichuanUdpTransport(
        private val session: ReolinkP2pMappedSession
    ) {
        private var sendSequenceId = 0L
        private var receiveSequenceId = -1L

        /**
         * This is handed to the authenticated session so it keeps numbering after the login
         * traffic.
         */
        val nextSendSequenceId: Long
            get() = sendSequenceId and 0xffff_ffffL

        fun exchange(
            innerPacket: ByteArray,
            expectedCommandId: Int,
            expectedFullMessageId: Int,
            encryption: BaichuanBodyEncryption,
            aesKey: ByteArray?,
            timeoutMs: Long
        ): BaichuanResponse? {
            // Each attempt resends the same inner packet under a new outer sequence number, so one
            // exchange can put up to three datagrams on the wire.
            repeat(SEND_ATTEMPTS) {
                sendBaichuanDatagram(
                    innerPacket = innerPacket,
                    sequenceId = sendSequenceId
                )
                sendSequenceId = (sendSequenceId + 1L) and 0xffff_ffffL

                // Each attempt waits timeoutMs / SEND_ATTEMPTS, but at least 1000 ms: 6000 ms
                // gives 2000 ms per attempt and 6 s per exchange, while 1500 ms would still give
                // 1000 ms.
                val deadline = System.currentTimeMillis() + (timeoutMs / SEND_ATTEMPTS).coerceAtLeast(1_000L)

                var pendingPayload: ByteArray? = null
                var pendingExpectedLength = -1

                // The deadline is only checked between receives, so a receive that blocks longer
                // than the window pushes the check back.
                while (System.currentTimeMillis() < deadline) {
                    val raw = receiveDatagram() ?: continue

                    if (startsWithBytes(raw, UDP_ACK_MAGIC)) {
                        continue
                    }

                    if (startsWithBytes(raw, P2P_CONTROL_MAGIC)) {
                        continue
                    }

                    if (!startsWithBytes(raw, UDP_BC_MAGIC)) {
                        continue
                    }

                    val unwrapped = unwrapBaichuanDatagram(raw) ?: continue

                    // Only in-order delivery is accepted. A repeated or older sequence is
                    // re-acknowledged with the last in-order number, and a gap is dropped and
                    // answered the same way, so the peer resends what is missing.
                    if (unwrapped.sequence <= receiveSequenceId) {
                        sendAck(receiveSequenceId)
                        continue
                    }

                    if (unwrapped.sequence != receiveSequenceId + 1L) {
                        sendAck(receiveSequenceId)
                        continue
                    }

                    receiveSequenceId = unwrapped.sequence
                    sendAck(receiveSequenceId)

                    // A message can span several datagrams. Payloads are joined until the length
                    // declared in the first fragment's header is reached.
                    val assembledPayload =
                        if (pendingPayload == null) {
                            unwrapped.payload
                        } else {
                            pendingPayload + unwrapped.payload
                        }

                    val declaredExpectedLength =
                        when {
                            // The expected length comes only from the first fragment, because
                            // later fragments do not start with a Baichuan header.
                            pendingExpectedLength > 0 -> pendingExpectedLength
                            else -> baichuanExpectedPacketLength(unwrapped.payload)
                        }

                    // With a modern header and a bodyLength of 3000, 3024 bytes are expected, so a
                    // first fragment of 1400 bytes is kept and the loop waits for more.
                    if (
                        declaredExpectedLength != null &&
                        assembledPayload.size < declaredExpectedLength
                    ) {
                        pendingPayload = assembledPayload
                        pendingExpectedLength = declaredExpectedLength
                        continue
                    }

                    // Only a reassembled message is cut to its declared length.
                    val completePayload =
                        if (pendingPayload != null) {
                            assembledPayload.copyOfRange(0, pendingExpectedLength)
                        } else {
                            assembledPayload
                        }

                    val parsed = parseBaichuanResponse(
                        packet = completePayload,
                        encryption = encryption,
                        aesKey = aesKey
                    )

                    if (parsed != null) {
                        if (
                            parsed.commandId == expectedCommandId &&
                            parsed.fullMessageId == expectedFullMessageId
                        ) {
                            return parsed
                        }
                    }

                    // A complete message that fails to parse or does not match the expected
                    // command and message id is discarded, and reassembly starts over.
                    pendingPayload = null
                    pendingExpectedLength = -1
                }
            }

            // A null result here is what the callers turn into a timeout failure.
            return null
        }

        /**
         * Returns null for payloads without the inner magic or with a negative length. Such
         * payloads go straight to parsing instead of waiting for more fragments.
         */
        private fun baichuanExpectedPacketLength(packet: ByteArray): Int? {
            if (packet.size < 20 || !startsWithBytes(packet, BC_MAGIC)) {
                return null
            }

            val bodyLength = ByteBuffer.wrap(packet, 8, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int

            if (bodyLength < 0) {
                return null
            }

            return baichuanHeaderLength(packet) + bodyLength
        }

        /**
         * Legacy classes use a 20-byte header and any other class uses 24. This does not check
         * bodyLength, unlike parseBaichuanResponse.
         */
        private fun baichuanHeaderLength(packet: ByteArray): Int {
            if (packet.size < 20) return 20

            val classId = ByteBuffer.wrap(packet, 18, 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .short
                .toInt() and 0xffff

            return when {
                classId == CLASS_LEGACY_REQUEST || classId == CLASS_LEGACY_RESPONSE -> 20
                packet.size >= 24 -> 24
                else -> 20
            }
        }

        /**
         * Outer datagram header, little-endian: magic, deviceId, 4 zero bytes, sequence, inner
         * length, then the inner packet, 20 bytes before the payload.
         */
        private fun sendBaichuanDatagram(
            innerPacket: ByteArray,
            sequenceId: Long
        ) {
            // A failed require throws IllegalArgumentException, which the login's catch turns into
            // TRANSPORT_ERROR.
            requireUInt32(session.info.deviceId)
            requireUInt32(sequenceId)

            val writer = ByteBuffer
                .allocate(20 + innerPacket.size)
                .order(ByteOrder.LITTLE_ENDIAN)

            writer.put(UDP_BC_MAGIC)
            // toInt keeps the low 32 bits, so values above Int.MAX_VALUE are written with the same
            // bit pattern.
            writer.putInt(session.info.deviceId.toInt())
            writer.putInt(0)
            writer.putInt(sequenceId.toInt())
            writer.putInt(innerPacket.size)
            writer.put(innerPacket)

            val datagramBytes = writer.array()

            session.socket.send(
                DatagramPacket(
                    datagramBytes,
                    datagramBytes.size,
                    session.peerAddress
                )
            )
        }

        /**
         * The 64 KiB buffer holds any UDP payload. Control packets are logged before the source
         * check, so they are logged from any sender, but only datagrams from the peer's address
         * and port are returned.
         */
        private fun receiveDatagram(): ByteArray? {
            val buffer = ByteArray(RECEIVE_BUFFER_BYTES)
            val packet = DatagramPacket(buffer, buffer.size)

            return try {
                session.socket.receive(packet)

                val raw = packet.data.copyOfRange(
                    packet.offset,
                    packet.offset + packet.length
                )

                if (startsWithBytes(raw, P2P_CONTROL_MAGIC)) {
                    logP2pControlPacket(
                        data = raw,
                        source = "${packet.address.hostAddress}:${packet.port}"
                    )
                }

                if (
                    packet.address != session.peerAddress.address ||
                    packet.port != session.peerAddress.port
                ) {
                    null
                } else {
                    raw
                }
            } catch (_: SocketTimeoutException) {
                null
            }
        }

        private data class UnwrappedBaichuanDatagram(
            val sequence: Long,
            val payload: ByteArray
        )

        /**
         * Inbound datagrams are matched against clientId, while outbound ones carry deviceId.
         * Bytes beyond the declared payload length are ignored.
         */
        private fun unwrapBaichuanDatagram(
            data: ByteArray
        ): UnwrappedBaichuanDatagram? {
            if (data.size < 20 || !startsWithBytes(data, UDP_BC_MAGIC)) {
                return null
            }

            val reader = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            reader.position(4)

            val connectionId = reader.int.toLong() and 0xffff_ffffL
            reader.int
            val sequence = reader.int.toLong() and 0xffff_ffffL
            val payloadLength = reader.int

            if (connectionId != session.info.clientId) {
                return null
            }

            if (payloadLength < 0 || payloadLength > data.size - 20) {
                return null
            }

            val payload = data.copyOfRange(20, 20 + payloadLength)
            return UnwrappedBaichuanDatagram(
                sequence = sequence,
                payload = payload
            )
        }

        private fun logP2pControlPacket(
            data: ByteArray,
            source: String
        ) {
            val plain = ReolinkP2pPacketCodec.decodeDiscovery(
                data,
                0,
                data.size
            )

            if (plain == null) {
                Log.d(LOG_TAG, "P2P-Control RX konnte nicht dekodiert werden")
                return
            }

            val text = String(plain, Charsets.UTF_8).trimEnd(Char(0))
            val type = Regex(
                pattern = "<(D2C_[A-Z_]+|C2D_[A-Z_]+|R2C_[A-Z_]+|C2R_[A-Z_]+)>",
                option = RegexOption.IGNORE_CASE
            ).find(text)?.groupValues?.getOrNull(1)

            val rsp = Regex(
                pattern = "<rsp>\\s*([^<]+)\\s*</rsp>",
                option = RegexOption.IGNORE_CASE
            ).find(text)?.groupValues?.getOrNull(1)?.trim()

            val cid = Regex(
                pattern = "<cid>\\s*([^<]+)\\s*</cid>",
                option = RegexOption.IGNORE_CASE
            ).find(text)?.groupValues?.getOrNull(1)?.trim()

            val did = Regex(
                pattern = "<did>\\s*([^<]+)\\s*</did>",
                option = RegexOption.IGNORE_CASE
            ).find(text)?.groupValues?.getOrNull(1)?.trim()

            Log.d(
                LOG_TAG,
                "P2P-Control RX dekodiert: " +
                    "source=$source, " +
                    "type=${type ?: "unbekannt"}, " +
                    "rsp=${rsp ?: "-"}, " +
                    "cid=${cid ?: "-"}, " +
                    "did=${did ?: "-"}"
            )
        }

        /**
         * The 28-byte acknowledgement holds the magic, deviceId, 8 zero bytes, the sequence being
         * acknowledged and 8 more zero bytes. Nothing is sent while no message has been accepted
         * yet (-1).
         */
        private fun sendAck(receivedSequenceId: Long) {
            if (receivedSequenceId < 0L) {
                return
            }

            requireUInt32(session.info.deviceId)
            requireUInt32(receivedSequenceId)

            val writer = ByteBuffer
                .allocate(28)
                .order(ByteOrder.LITTLE_ENDIAN)

            writer.put(UDP_ACK_MAGIC)
            writer.putInt(session.info.deviceId.toInt())
            writer.putLong(0L)
            writer.putInt(receivedSequenceId.toInt())
            writer.putInt(0)
            writer.putInt(0)

            val ackBytes = writer.array()

            session.socket.send(
                DatagramPacket(
                    ackBytes,
                    ackBytes.size,
                    session.peerAddress
                )
            )
        }

        private fun requireUInt32(value: Long) {
            require(value in 0L..0xffff_ffffL)
        }
    }

    /**
     * Legacy 20-byte header: magic, command, body length, message id, marker, class. An empty body
     * skips encryption entirely.
     */
    private fun buildLegacyRequest(
        commandId: Int,
        channelId: Int,
        messageNumber: Int,
        plainBody: ByteArray
    ): ByteArray {
        require(channelId in 0..0xff)
        require(messageNumber in 0..0xff_ffff)

        val encryptedBody = if (plainBody.isEmpty()) ByteArray(0) else cryptBaichuan(plainBody, channelId)
        val writer = ByteBuffer
            .allocate(20 + encryptedBody.size)
            .order(ByteOrder.LITTLE_ENDIAN)

        writer.put(BC_MAGIC)
        writer.putInt(commandId)
        writer.putInt(encryptedBody.size)
        putMessageId(
            writer = writer,
            channelId = channelId,
            messageNumber = messageNumber
        )

        writer.putShort(BC_MARKER.toShort())
        writer.putShort(CLASS_LEGACY_REQUEST.toShort())
        writer.put(encryptedBody)

        return writer.array()
    }

    /**
     * Modern 24-byte header: the same first 16 bytes, then a zero response-code slot, the modern
     * class and 4 zero bytes. The body is always XOR-encrypted, even when empty.
     */
    private fun buildModernBcRequest(
        commandId: Int,
        channelId: Int,
        messageNumber: Int,
        plainBody: ByteArray
    ): ByteArray {
        require(channelId in 0..0xff)
        require(messageNumber in 0..0xff_ffff)

        val encryptedBody = cryptBaichuan(plainBody, channelId)
        val writer = ByteBuffer
            .allocate(24 + encryptedBody.size)
            .order(ByteOrder.LITTLE_ENDIAN)

        writer.put(BC_MAGIC)
        writer.putInt(commandId)
        writer.putInt(encryptedBody.size)
        putMessageId(
            writer = writer,
            channelId = channelId,
            messageNumber = messageNumber
        )

        writer.putShort(0)
        writer.putShort(CLASS_MODERN.toShort())
        writer.putInt(0)
        writer.put(encryptedBody)

        return writer.array()
    }

    /**
     * For an unknown class the header is 24 bytes only if the body still fits after it. A 40-byte
     * packet with bodyLength 16 gives 24, and with bodyLength 20 it gives 20.
     */
    private fun parseBaichuanResponse(
        packet: ByteArray,
        encryption: BaichuanBodyEncryption,
        aesKey: ByteArray?
    ): BaichuanResponse? {
        if (packet.size < 20 || !startsWithBytes(packet, BC_MAGIC)) {
            return null
        }

        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(4)
        val commandId = buffer.int
        val bodyLength = buffer.int

        if (bodyLength < 0) {
            return null
        }

        val fullMessageId = readFullMessageId(packet) ?: return null
        // In a 24-byte header these two bytes carry the response code. In a 20-byte header they
        // hold the marker, and 0xdd00 there means the body is not encrypted.
        val field16 = ByteBuffer.wrap(packet, 16, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short
            .toInt() and 0xffff
        val classId = ByteBuffer.wrap(packet, 18, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short
            .toInt() and 0xffff

        val headerLength =
            when {
                classId == CLASS_MODERN -> 24
                classId == CLASS_LEGACY_REQUEST ||
                    classId == CLASS_LEGACY_RESPONSE -> 20
                packet.size >= 24 &&
                    bodyLength <= packet.size - 24 -> 24
                else -> 20
            }

        if (packet.size < headerLength || bodyLength > packet.size - headerLength) {
            return null
        }

        var body = packet.copyOfRange(
            headerLength,
            headerLength + bodyLength
        )

        // The XOR offset is the low byte of the message id, which is the channel id. This matches
        // the channelId the request body was encrypted with.
        val xmlKeyOffset = fullMessageId and 0xff

        // Bodies of 20-byte headers flagged 0xdd00 are left as received.
        if (body.isNotEmpty() && !(headerLength == 20 && field16 == 0xdd00)) {
            body = when (encryption) {
                BaichuanBodyEncryption.BC ->
                    cryptBaichuan(body, xmlKeyOffset)
                // AES without a key yields no response at all rather than an undecrypted body.
                BaichuanBodyEncryption.AES ->
                    cryptAes(
                        input = body,
                        key = aesKey ?: return null,
                        mode = Cipher.DECRYPT_MODE
                    )
            }
        }

        // Only 24-byte headers carry a response code. Legacy replies give null, which the login
        // flow treats as accepted.
        val responseCode =
            if (headerLength == 24) {
                field16
            } else {
                null
            }

        return BaichuanResponse(
            commandId = commandId,
            fullMessageId = fullMessageId,
            responseCode = responseCode,
            body = String(body, Charsets.UTF_8).trimEnd(Char(0))
        )
    }

    /**
     * The message id is written little-endian as the channel byte followed by the 24-bit number.
     * For example, channel 0xfa and number 1 give bytes fa 01 00 00.
     */
    private fun putMessageId(
        writer: ByteBuffer,
        channelId: Int,
        messageNumber: Int
    ) {
        writer.put(channelId.toByte())
        writer.put((messageNumber and 0xff).toByte())
        writer.put(((messageNumber ushr 8) and 0xff).toByte())
        writer.put(((messageNumber ushr 16) and 0xff).toByte())
    }

    /**
     * The result matches readFullMessageId on the same four bytes. fullMessageId(0xfa, 0) is 0xfa
     * and fullMessageId(0xfa, 1) is 0x1fa.
     */
    private fun fullMessageId(
        channelId: Int,
        messageNumber: Int
    ): Int {
        require(channelId in 0..0xff)
        require(messageNumber in 0..0xff_ffff)
        return channelId or ((messageNumber and 0x00ff_ffff) shl 8)
    }

    private fun readFullMessageId(packet: ByteArray): Int? {
        if (packet.size < 16) {
            return null
        }

        return (packet[12].toInt() and 0xff) or
            ((packet[13].toInt() and 0xff) shl 8) or
            ((packet[14].toInt() and 0xff) shl 16) or
            ((packet[15].toInt() and 0xff) shl 24)
    }

    /**
     * XOR is its own inverse, so the same call both encrypts and decrypts. Each byte is combined
     * with a table entry picked by (offset + index) modulo the table size, and with the offset
     * itself.
     */
    private fun cryptBaichuan(
        input: ByteArray,
        offset: Int
    ): ByteArray {
        val key = offset and 0xff
        val output = ByteArray(input.size)

        for (index in input.indices) {
            val keyByte = BC_XML_KEY[(key + index) % BC_XML_KEY.size]
            output[index] = ((input[index].toInt() and 0xff) xor keyByte xor key).toByte()
        }

        return output
    }

    /**
     * AES-128 in CFB mode without padding, so the output length equals the input length. Every
     * call starts a fresh cipher from AES_IV, so no stream state carries over between messages.
     */
    private fun cryptAes(
        input: ByteArray,
        key: ByteArray,
        mode: Int
    ): ByteArray {
        require(key.size == 16)

        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(
            mode,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(AES_IV)
        )
        return cipher.doFinal(input)
    }

    /**
     * The AES key is the first 16 uppercase hex characters of the MD5 of "nonce-password", taken
     * as UTF-8 bytes rather than as the raw digest, so it is always 16 bytes.
     */
    private fun deriveAesKey(
        nonce: String,
        password: String
    ): ByteArray {
        return md5Modern("$nonce-$password")
            .take(16)
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * An empty value gives "-", up to 8 characters give "****", and longer values keep their first
     * and last four, for example "ABCD****WXYZ".
     */
    private fun maskDiagnosticValue(value: String): String {
        if (value.isEmpty()) return "-"
        if (value.length <= 8) return "****"
        return value.take(4) + "****" + value.takeLast(4)
    }

    private fun sha256Hex(input: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input)
        return digest.joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * The digest gives 32 uppercase hex characters and only the first 31 are kept. The login
     * hashes depend on this exact length.
     */
    private fun md5Modern(value: String): String {
        val digest = MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte ->
            "%02X".format(byte.toInt() and 0xff)
        }.take(31)
    }

    /**
     * trimIndent strips the shared indentation, and a trailing newline is added. These exact bytes
     * are what the login hashes and sends.
     */
    private fun buildLoginXml(
        usernameHash: String,
        passwordHash: String
    ): String {
        return """
            <?xml version="1.0" encoding="UTF-8" ?>
            <body>
            <LoginUser version="1.1">
            <userName>$usernameHash</userName>
            <password>$passwordHash</password>
            <userVer>1</userVer>
            </LoginUser>
            <LoginNet version="1.1">
            <type>LAN</type>
            <udpPort>0</udpPort>
            </LoginNet>
            </body>
        """.trimIndent() + "\n"
    }

    /**
     * The tag goes into the regex unescaped. Matching is case-insensitive, only the first match
     * counts, and the value is trimmed.
     */
    private fun xmlTagValue(
        xml: String,
        tag: String
    ): String? {
        val pattern = Regex(
            pattern = "<$tag>\\s*([^<]*)\\s*</$tag>",
            option = RegexOption.IGNORE_CASE
        )
        return pattern.find(xml)?.groupValues?.getOrNull(1)?.trim()
    }

    private fun startsWithBytes(
        bytes: ByteArray,
        prefix: ByteArray
    ): Boolean {
        // A buffer shorter than the prefix never matches.
        if (bytes.size < prefix.size) {
            return false
        }

        for (index in prefix.indices) {
            if (bytes[index] != prefix[index]) {
                return false
            }
        }

        return true
    }

    private fun toHexPreview(
        bytes: ByteArray,
        maxBytes: Int
    ): String {
        return bytes
            .take(maxBytes)
            .joinToString(" ") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
    }

    /**
     * Every inner Baichuan message starts with this magic.
     */
    private val BC_MAGIC = byteArrayOf(
        0xf0.toByte(),
        0xde.toByte(),
        0xbc.toByte(),
        0x0a
    )

    /**
     * The outer datagram magics share their last three bytes and differ only in the first, which
     * tells data, acknowledgement and control packets apart.
     */
    private val UDP_BC_MAGIC = byteArrayOf(
        0x10,
        0xcf.toByte(),
        0x87.toByte(),
        0x2a
    )

    private val UDP_ACK_MAGIC = byteArrayOf(
        0x20,
        0xcf.toByte(),
        0x87.toByte(),
        0x2a
    )

    private val P2P_CONTROL_MAGIC = byteArrayOf(
        0x3a,
        0xcf.toByte(),
        0x87.toByte(),
        0x2a
    )

    // Placeholder values for the Baichuan body XOR key.
    private val BC_XML_KEY = intArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00
    )

    /**
     * 16 ASCII bytes, one AES block, as CFB requires.
     */
    private val AES_IV =
        "0123456789abcdef".toByteArray(Charsets.US_ASCII)
}
