/*
 * Negotiates a peer-to-peer session with a camera over UDP by sending XML control messages,
 * encoded through ReolinkP2pPacketCodec, and parsing the XML replies. The build functions produce
 * registration, map, connect and relay-confirm messages, and sendDiscoveryXml encodes and sends
 * them. The receive functions each poll one socket until their own wall-clock deadline and all
 * read through receiveXml and tagValue. A registration reply is gathered into a
 * RegistrationResponse, which buildConnectionCandidates turns into an ordered list of endpoints to
 * try. The connection race then chooses between local, relay and direct peers. The poll loops only
 * get control back between packets if the caller has set a read timeout on the socket, because
 * receiveXml catches nothing but SocketTimeoutException.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Locale

/**
 * Reolink-P2P-Signalling auf UDP mit XML-Nachrichten.
 */
internal object ReolinkP2pSessionNegotiator {
    private const val LOG_TAG = "ReolinkP2p"
    /**
     * Every receive allocates a fresh buffer of this size, and DatagramSocket drops any datagram
     * bytes beyond it.
     */
    private const val RECEIVE_BUFFER_BYTES = 8192
    private const val REGISTRATION_TIMEOUT_MS = 6_000L
    private const val MAP_TIMEOUT_MS = 7_000L
    private const val CONNECT_TIMEOUT_MS = 5_000L
    /**
     * After a relay confirmation, the race keeps listening this long for a local confirmation, but
     * never past the race's overall deadline.
     */
    private const val LOCAL_PREFERENCE_GRACE_MS = 500L
    private const val SOCKET_TIMEOUT_MS = 700
    /**
     * Shared generator for the per-packet transmission IDs chosen in sendDiscoveryXml.
     */
    internal val secureRandom = SecureRandom()

    /**
     * The public endpoint, session ID and client ID are required, while the local and relay
     * endpoints are optional; completedResponse only builds an instance once all three required
     * values are known.
     */
    data class RegistrationResponse(
        val localEndpoint: ReolinkP2pEndpoint?,
        val publicEndpoint: ReolinkP2pEndpoint,
        val relayEndpoint: ReolinkP2pEndpoint?,
        val sessionId: Long,
        val clientId: Long,
    )

    /**
     * DeviceNotFound is returned as soon as a registration reply carries rsp -3, without waiting
     * for the deadline.
     */
    sealed interface RegistrationReceiveResult {
        data class Success(val response: RegistrationResponse) : RegistrationReceiveResult
        data class Failure(val reason: ReolinkP2pMapFailure) : RegistrationReceiveResult
        data object DeviceNotFound : RegistrationReceiveResult
    }

    /**
     * connectionType is one of the labels "local", "map" or "relay" set in
     * buildConnectionCandidates.
     */
    internal data class ConnectionCandidate(
        val connectionType: String,
        val endpoint: ReolinkP2pEndpoint,
    )

    internal fun buildConnectionCandidates(response: RegistrationResponse): List<ConnectionCandidate> {
        /**
         * The candidates are ordered local first, then the public map endpoint, then relay, and
         * each optional endpoint is added only when it is present.
         */
        val candidates = buildList {
            response.localEndpoint?.let { add(ConnectionCandidate("local", it)) }
            add(ConnectionCandidate("map", response.publicEndpoint))
            response.relayEndpoint?.let { add(ConnectionCandidate("relay", it)) }
        }
        return candidates.distinctBy { "${it.endpoint.host}:${it.endpoint.port}:${it.connectionType}" }
    }

    /**
     * Local and relay successes come from D2C_CFM confirmations, while DirectCandidate comes from
     * a D2C_T reply that carries a device ID.
     */
    internal sealed interface ConnectionRaceResult {
        data class LocalSuccess(
            val deviceId: Long,
            val peer: InetSocketAddress,
            val connectionNonce: String?,
        ) : ConnectionRaceResult

        data class RelaySuccess(
            val deviceId: Long,
            val peer: InetSocketAddress,
            val connectionNonce: String?,
        ) : ConnectionRaceResult

        data class DirectCandidate(
            val deviceId: Long,
            val peer: InetSocketAddress,
        ) : ConnectionRaceResult

        data class Failure(val reason: ReolinkP2pMapFailure) : ConnectionRaceResult
    }

    /**
     * A local confirmation returns at once. The first relay confirmation is stored and opens the
     * grace window, and the first D2C_T reply with a did is kept as a fallback. For example, with
     * a deadline at 5000 ms and a relay confirmation at 1000 ms, the window ends at 1500 ms. A
     * local confirmation at 1300 ms wins, otherwise the relay result is returned at 1500 ms. If
     * nothing qualifies, the failure is INVALID_CONNECT_RESPONSE when any packet arrived and
     * CONNECT_TIMEOUT when none did.
     */
    internal fun receiveConnectionRace(
        socket: DatagramSocket,
        expectedSessionId: Long,
        expectedClientId: Long,
        timeoutMs: Long,
    ): ConnectionRaceResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        var relaySuccess: ConnectionRaceResult.RelaySuccess? = null
        var directCandidate: ConnectionRaceResult.DirectCandidate? = null
        var sawResponse = false
        var relayPriorityDeadline: Long? = null

        while (System.currentTimeMillis() < deadline) {
            // The var is copied to a local val so that it can be smart-cast for the comparison.
            val priorityDeadline = relayPriorityDeadline
            if (priorityDeadline != null && System.currentTimeMillis() >= priorityDeadline) {
                relaySuccess?.let { return it }
                break
            }

            // A null result means a read timeout or a packet that did not decode, so the loop just
            // polls again until the deadline.
            val received = receiveXml(socket) ?: continue
            val responseSid = tagValue(received.xml, "sid")?.toLongOrNull()
            val responseCid = tagValue(received.xml, "cid")?.toLongOrNull()
            val responseDid = tagValue(received.xml, "did")?.toLongOrNull()
            val connectionMode = tagValue(received.xml, "conn")
            val responseCode = tagValue(received.xml, "rsp")?.toIntOrNull()
            val connectionNonce = tagValue(received.xml, "nc")?.takeIf { it.isNotBlank() }
            // The message type is extracted only for the log line and falls back to "unbekannt"
            // when no known tag matches.
            val messageType = Regex("<(D2C_[A-Z_]+|C2D_[A-Z_]+|R2C_[A-Z_]+|C2R_[A-Z_]+)>", RegexOption.IGNORE_CASE)
                .find(received.xml)?.groupValues?.getOrNull(1) ?: "unbekannt"
            Log.d(
                LOG_TAG,
                "UID-P2P Race RX: source=${received.address.hostAddress}:${received.port}, type=$messageType, conn=${connectionMode ?: "-"}, rsp=${responseCode ?: "-"}, cid=${responseCid ?: "-"}, did=${responseDid ?: "-"}, nc=${if (connectionNonce != null) "vorhanden" else "-"}",
            )
            // A missing sid or cid parses to null and also counts as a mismatch, and the packet
            // still turns a later failure into "invalid" rather than "timeout".
            if (responseSid != expectedSessionId || responseCid != expectedClientId) {
                // Fremde oder spät eintreffende Antworten dürfen den aktuellen
                // Kandidaten nicht versehentlich weiterführen.
                sawResponse = true
                continue
            }
            when {
                // The local branch needs D2C_CFM with conn local, an rsp that is absent or 0, and
                // a did, and it wins even when a relay confirmation is already stored.
                received.xml.contains("<D2C_CFM>", ignoreCase = true) &&
                    connectionMode.equals("local", ignoreCase = true) &&
                    (responseCode == null || responseCode == 0) &&
                    responseDid != null -> {
                    if (relaySuccess != null) {
                        Log.i(LOG_TAG, "UID-P2P lokaler Kanal innerhalb Prioritätsfenster bestätigt; Local wird gegenüber Relay bevorzugt")
                    }
                    return ConnectionRaceResult.LocalSuccess(
                        deviceId = responseDid,
                        peer = InetSocketAddress(received.address, received.port),
                        connectionNonce = connectionNonce,
                    )
                }

                received.xml.contains("<D2C_CFM>", ignoreCase = true) &&
                    connectionMode.equals("relay", ignoreCase = true) &&
                    (responseCode == null || responseCode == 0) &&
                    responseDid != null -> {
                    // Only the first relay confirmation is kept, so later ones neither replace the
                    // peer nor extend the grace window.
                    if (relaySuccess == null) {
                        relaySuccess = ConnectionRaceResult.RelaySuccess(
                            deviceId = responseDid,
                            peer = InetSocketAddress(received.address, received.port),
                            connectionNonce = connectionNonce,
                        )
                        relayPriorityDeadline = minOf(deadline, System.currentTimeMillis() + LOCAL_PREFERENCE_GRACE_MS)
                        Log.d(LOG_TAG, "UID-P2P Relay bestätigt; warte $LOCAL_PREFERENCE_GRACE_MS ms auf möglichen lokalen Kanal")
                    }
                    sawResponse = true
                }

                // A D2C_T reply without a numeric did is ignored as a candidate, but it still
                // counts as a seen response.
                received.xml.contains("<D2C_T>", ignoreCase = true) -> {
                    responseDid?.let { deviceId ->
                        if (directCandidate == null) {
                            directCandidate = ConnectionRaceResult.DirectCandidate(
                                deviceId = deviceId,
                                peer = InetSocketAddress(received.address, received.port),
                            )
                        }
                    }
                    sawResponse = true
                }

                else -> sawResponse = true
            }
        }

        // This is reached when the overall deadline ends the loop, for example when the grace
        // window was capped at the deadline. A relay success is preferred over a direct candidate
        // here.
        relaySuccess?.let { return it }
        directCandidate?.let { return it }
        return ConnectionRaceResult.Failure(
            if (sawResponse) ReolinkP2pMapFailure.INVALID_CONNECT_RESPONSE else ReolinkP2pMapFailure.CONNECT_TIMEOUT,
        )
    }

    private sealed interface MapReceiveResult {
        data class Success(
            val deviceId: Long,
            val peer: InetSocketAddress,
        ) : MapReceiveResult

        data class Failure(val reason: ReolinkP2pMapFailure) : MapReceiveResult
    }
    internal sealed interface ConnectReceiveResult {
        data class Success(val deviceId: Long, val peer: InetSocketAddress, val connectionNonce: String?) : ConnectReceiveResult
        data class Failure(val reason: ReolinkP2pMapFailure) : ConnectReceiveResult
    }
    private data class ReceivedXml(
        val xml: String,
        val address: InetAddress,
        val port: Int,
    )

    /**
     * Fields are merged across R2C_T and R2C_C_R replies, and a later message overwrites a value
     * only when it carries one. Success needs a public endpoint, sid and cid, plus a relay
     * endpoint when expectRelay is set. Without a relay endpoint, a complete reply is accepted
     * after one second, counted from the first R2C_T, on an idle poll, or at the deadline.
     */
    internal fun receiveRegistration(
        socket: DatagramSocket,
        timeoutMs: Long,
        expectRelay: Boolean,
    ): RegistrationReceiveResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        var sawResponse = false
        var localEndpoint: ReolinkP2pEndpoint? = null
        var publicEndpoint: ReolinkP2pEndpoint? = null
        var relayEndpoint: ReolinkP2pEndpoint? = null
        var sessionId: Long? = null
        var clientId: Long? = null
        var relayGraceStarted: Long? = null

        while (System.currentTimeMillis() < deadline) {
            val received = receiveXml(socket)
            // The relay grace check runs only on polls where nothing was received, so a steady
            // stream of unrelated packets can postpone it until the deadline.
            if (received == null) {
                val bufferedResponse = completedResponse(
                    localEndpoint = localEndpoint,
                    publicEndpoint = publicEndpoint,
                    relayEndpoint = relayEndpoint,
                    sessionId = sessionId,
                    clientId = clientId,
                )
                // For example, if the first R2C_T arrived at 2000 ms and no relay endpoint has
                // come, an idle poll at 3000 ms or later returns the buffered response without a
                // relay.
                if (bufferedResponse != null) {
                    // Auf den Relay-Endpunkt höchstens 1 s nach dem ersten R2C_T warten.
                    if (!expectRelay || relayEndpoint != null ||
                        (relayGraceStarted != null && System.currentTimeMillis() - relayGraceStarted >= 1_000L)
                    ) return RegistrationReceiveResult.Success(bufferedResponse)
                }
                continue
            }
            val responseCode = tagValue(received.xml, "rsp")?.toIntOrNull()
            // Any other non-zero rsp is skipped, but it marks the registration as answered.
            if (responseCode == -3) return RegistrationReceiveResult.DeviceNotFound
            if (responseCode != null && responseCode != 0) {
                sawResponse = true
                continue
            }

            // R2C_T supplies the dmap and dev endpoints, sid and cid, and starts the relay grace
            // timer only on its first occurrence.
            if (received.xml.contains("<R2C_T>", ignoreCase = true)) {
                publicEndpoint = endpointFromBlock(received.xml, "dmap") ?: publicEndpoint
                localEndpoint = endpointFromBlock(received.xml, "dev") ?: localEndpoint
                sessionId = tagValue(received.xml, "sid")?.toLongOrNull() ?: sessionId
                clientId = tagValue(received.xml, "cid")?.toLongOrNull() ?: clientId
                relayGraceStarted = relayGraceStarted ?: System.currentTimeMillis()
            }
            // R2C_C_R can supply the relay endpoint, dmap, dev and sid, but not cid, so a cid must
            // still come from an R2C_T.
            if (received.xml.contains("<R2C_C_R>", ignoreCase = true)) {
                endpointFromBlock(received.xml, "relay")?.takeIf { it.port > 0 }?.let {
                    relayEndpoint = it
                }
                publicEndpoint = endpointFromBlock(received.xml, "dmap") ?: publicEndpoint
                localEndpoint = endpointFromBlock(received.xml, "dev") ?: localEndpoint
                sessionId = tagValue(received.xml, "sid")?.toLongOrNull() ?: sessionId
            }

            val response = completedResponse(
                localEndpoint = localEndpoint,
                publicEndpoint = publicEndpoint,
                relayEndpoint = relayEndpoint,
                sessionId = sessionId,
                clientId = clientId,
            )
            if (response != null && (!expectRelay || relayEndpoint != null)) {
                return RegistrationReceiveResult.Success(response)
            }
            // A valid reply that still leaves the response incomplete also counts as seen, so a
            // timeout then reports INVALID_REGISTRATION_RESPONSE.
            sawResponse = true
        }

        /**
         * At the deadline, a complete response is returned even if expectRelay is set and no relay
         * endpoint arrived.
         */
        val finalResponse = completedResponse(
            localEndpoint = localEndpoint,
            publicEndpoint = publicEndpoint,
            relayEndpoint = relayEndpoint,
            sessionId = sessionId,
            clientId = clientId,
        )
        return finalResponse?.let { RegistrationReceiveResult.Success(it) }
            ?: RegistrationReceiveResult.Failure(
                if (sawResponse) ReolinkP2pMapFailure.INVALID_REGISTRATION_RESPONSE
                else ReolinkP2pMapFailure.REGISTRATION_TIMEOUT,
            )
    }

    /**
     * Returns null until the public endpoint, session ID and client ID are all known, and then
     * passes the optional endpoints through unchanged.
     */
    private fun completedResponse(
        localEndpoint: ReolinkP2pEndpoint?,
        publicEndpoint: ReolinkP2pEndpoint?,
        relayEndpoint: ReolinkP2pEndpoint?,
        sessionId: Long?,
        clientId: Long?,
    ): RegistrationResponse? {
        val publicTarget = publicEndpoint ?: return null
        val session = sessionId ?: return null
        val client = clientId ?: return null
        return RegistrationResponse(localEndpoint, publicTarget, relayEndpoint, session, client)
    }

    /**
     * Only a D2C_T whose sid and cid both match and which carries a numeric did succeeds. Every
     * other received packet marks the exchange as answered, so the failure reason becomes
     * INVALID_MAP_RESPONSE instead of MAP_TIMEOUT.
     */
    private fun receiveMapResponse(
        socket: DatagramSocket,
        expectedSessionId: Long,
        expectedClientId: Long,
        timeoutMs: Long,
    ): MapReceiveResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        var sawResponse = false

        while (System.currentTimeMillis() < deadline) {
            val received = receiveXml(socket) ?: continue
            if (received.xml.contains("<D2C_T>", ignoreCase = true)) {
                val responseSessionId = tagValue(received.xml, "sid")?.toLongOrNull()
                val responseClientId = tagValue(received.xml, "cid")?.toLongOrNull()
                val responseDeviceId = tagValue(received.xml, "did")?.toLongOrNull()
                if (responseSessionId == expectedSessionId &&
                    responseClientId == expectedClientId &&
                    responseDeviceId != null
                ) {
                    return MapReceiveResult.Success(
                        deviceId = responseDeviceId,
                        peer = InetSocketAddress(received.address, received.port),
                    )
                }
            }
            sawResponse = true
        }

        return MapReceiveResult.Failure(
            if (sawResponse) ReolinkP2pMapFailure.INVALID_MAP_RESPONSE else ReolinkP2pMapFailure.MAP_TIMEOUT,
        )
    }
    /**
     * Each decoded packet is logged and counts as a response, but success needs a D2C_C_R with rsp
     * absent or 0, a did, and a cid equal to expectedClientId. The session ID is not compared.
     */
    internal fun receiveConnectResponse(
        socket: DatagramSocket,
        expectedClientId: Long,
        timeoutMs: Long,
    ): ConnectReceiveResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        var sawResponse = false

        while (System.currentTimeMillis() < deadline) {
            val received = receiveXml(socket) ?: continue
            val messageType = Regex("<(D2C_[A-Z_]+|C2D_[A-Z_]+|R2C_[A-Z_]+|C2R_[A-Z_]+)>", RegexOption.IGNORE_CASE)
                .find(received.xml)?.groupValues?.getOrNull(1) ?: "unbekannt"
            val responseCode = tagValue(received.xml, "rsp")?.toIntOrNull()
            val responseClientId = tagValue(received.xml, "cid")?.toLongOrNull()
            val responseDeviceId = tagValue(received.xml, "did")?.toLongOrNull()
            val connectionNonce = tagValue(received.xml, "nc")?.takeIf { it.isNotBlank() }
            Log.d(
                LOG_TAG,
                "UID-P2P Connect RX: source=${received.address.hostAddress}:${received.port}, type=$messageType, rsp=${responseCode ?: "-"}, cid=${responseClientId ?: "-"}, did=${responseDeviceId ?: "-"}, nc=${if (connectionNonce != null) "vorhanden" else "-"}",
            )
            sawResponse = true
            // Packets of other types still set sawResponse above, so a failure reports
            // INVALID_CONNECT_RESPONSE rather than CONNECT_TIMEOUT.
            if (!received.xml.contains("<D2C_C_R>", ignoreCase = true)) continue
            if ((responseCode == null || responseCode == 0) && responseClientId != null) {
                if (responseDeviceId != null) {
                    if (responseClientId != expectedClientId) continue
                    return ConnectReceiveResult.Success(responseDeviceId, InetSocketAddress(received.address, received.port), connectionNonce)
                }
            }
        }
        return ConnectReceiveResult.Failure(
            if (sawResponse) ReolinkP2pMapFailure.INVALID_CONNECT_RESPONSE else ReolinkP2pMapFailure.CONNECT_TIMEOUT,
        )
    }

    /**
     * Returns null on a read timeout, on a payload the codec rejects, or on text without a P2P
     * wrapper. Other I/O errors from receive propagate to the caller.
     */
    private fun receiveXml(socket: DatagramSocket): ReceivedXml? {
        val buffer = ByteArray(RECEIVE_BUFFER_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            socket.receive(packet)
            val payload = ReolinkP2pPacketCodec.decodeDiscovery(
                packet.data,
                packet.offset,
                packet.length,
            ) ?: return null
            val xml = String(payload, Charsets.UTF_8)
            // Unlike the tag checks elsewhere in this object, this wrapper check is
            // case-sensitive.
            if (xml.contains("<P2P>") && xml.contains("</P2P>")) {
                ReceivedXml(xml, packet.address, packet.port)
            } else {
                null
            }
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    /**
     * nextInt(Int.MAX_VALUE - 1) yields 0 to Int.MAX_VALUE - 2, so after adding 1 the ID lies in 1
     * to Int.MAX_VALUE - 1 and is never 0. The debug log, with optional masking, is written only
     * when debugLabel is given.
     */
    internal fun sendDiscoveryXml(
        socket: DatagramSocket,
        target: InetSocketAddress,
        xml: String,
        debugLabel: String? = null,
        maskValue: String? = null,
    ) {
        val transmissionId = secureRandom.nextInt(Int.MAX_VALUE - 1) + 1
        val payload = xml.toByteArray(Charsets.UTF_8)
        val encoded = ReolinkP2pPacketCodec.encodeDiscovery(
            plainPayload = payload,
            transmissionId = transmissionId,
        )
        if (debugLabel != null) {
            // Masking works on a copy, so the bytes sent below keep the real value.
            val maskedPreview = encoded.copyOf(encoded.size)
            if (!maskValue.isNullOrEmpty()) maskByteSequenceForLog(maskedPreview, maskValue)
            Log.d(LOG_TAG, "UID-P2P RAW TX [$debugLabel]: target=${target.address.hostAddress}:${target.port}, transmissionId=$transmissionId, len=${encoded.size}, head=${hexHead(maskedPreview, 48)}")
        }
        socket.send(DatagramPacket(encoded, encoded.size, target))
    }

    /**
     * Scans every start position and overwrites each byte sequence equal to the needle with '*',
     * in place. For example, the needle "AB" turns "xABAB" into "x****". An empty needle, or one
     * longer than the payload, leaves the payload unchanged.
     */
    private fun maskByteSequenceForLog(payload: ByteArray, value: String) {
        val needle = value.toByteArray(Charsets.UTF_8)
        if (needle.isEmpty() || needle.size > payload.size) return
        val lastStart = payload.size - needle.size
        for (start in 0..lastStart) {
            var matches = true
            for (offset in needle.indices) {
                if (payload[start + offset] != needle[offset]) {
                    matches = false
                    break
                }
            }
            if (matches) {
                for (offset in needle.indices) payload[start + offset] = '*'.code.toByte()
            }
        }
    }

    /**
     * The and 0xff keeps a negative byte as two hex digits, so -1 prints as "ff" rather than
     * "ffffffff". A negative maxBytes gives an empty string.
     */
    private fun hexHead(payload: ByteArray, maxBytes: Int): String =
        payload.take(maxBytes.coerceAtLeast(0)).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }

    internal fun buildRegistrationXml(
        uid: String,
        localIp: String,
        localPort: Int,
        relay: ReolinkP2pEndpoint?,
        clientId: Long,
    ): String {
        // When no relay is given, the relay block is an empty string and the message omits it.
        val relayBlock = relay?.let { "<relay><ip>${it.host}</ip><port>${it.port}</port></relay>" }.orEmpty()
        return "<P2P>" +
            "<C2R_C>" +
            "<uid>$uid</uid>" +
            "<cli><ip>$localIp</ip><port>$localPort</port></cli>" +
            relayBlock +
            "<cid>$clientId</cid>" +
            "<debug>251658240</debug>" +
            "<family>4</family>" +
            "<p>MAC</p>" +
            "<r>3</r>" +
            "</C2R_C>" +
            "</P2P>"
    }

    /**
     * The MTU is clamped to the IPv4 range 576 to 65507 bytes, so 1500 stays 1500, 100 becomes 576
     * and 70000 becomes 65507.
     */
    internal fun buildMapXml(
        sessionId: Long,
        clientId: Long,
        mtu: Int,
        connectionType: String,
    ): String =
        "<P2P>" +
            "<C2D_T>" +
            "<sid>$sessionId</sid>" +
            "<conn>$connectionType</conn>" +
            "<cid>$clientId</cid>" +
            "<mtu>${mtu.coerceIn(576, 65_507)}</mtu>" +
            "<pl></pl>" +
            "<lver>3</lver>" +
            "</C2D_T>" +
            "</P2P>"


    /**
     * The confirmation always reports conn relay and rsp 0 for the given session, client and
     * device IDs.
     */
    internal fun buildRelayConfirmXml(sessionId: Long, clientId: Long, deviceId: Long): String =
        "<P2P><C2R_CFM><sid>$sessionId</sid><conn>relay</conn><rsp>0</rsp><cid>$clientId</cid><did>$deviceId</did></C2R_CFM></P2P>"
    /**
     * Unlike the registration message, the cli block here carries only the local port and no IP
     * address.
     */
    internal fun buildConnectXml(
        uid: String,
        localPort: Int,
        clientId: Long,
        mtu: Int,
    ): String =
        "<P2P>" +
            "<C2D_C>" +
            "<uid>$uid</uid>" +
            "<cli><port>$localPort</port></cli>" +
            "<cid>$clientId</cid>" +
            "<mtu>${mtu.coerceIn(576, 65_507)}</mtu>" +
            "<debug>0</debug>" +
            "<p>WIN</p>" +
            "<lver>3</lver>" +
            "</C2D_C>" +
            "</P2P>"

    /**
     * Takes the first block with this tag, matched non-greedily and across line breaks. It needs a
     * non-blank ip and a port from 1 to 65535, so a block with port 0 or a missing ip yields null.
     */
    private fun endpointFromBlock(xml: String, tag: String): ReolinkP2pEndpoint? {
        val block = Regex("<$tag>(.*?)</$tag>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(xml)
            ?.groupValues
            ?.getOrNull(1)
            ?: return null
        val host = tagValue(block, "ip")?.takeIf { it.isNotBlank() } ?: return null
        val port = tagValue(block, "port")?.toIntOrNull() ?: return null
        return if (port in 1..65_535) ReolinkP2pEndpoint(host, port) else null
    }

    /**
     * Matches only the first occurrence of the tag and only text without '<', then trims it, so
     * "<sid> 42 </sid>" gives "42" and a nested element gives null.
     */
    private fun tagValue(xml: String, tag: String): String? =
        Regex("<$tag>\\s*([^<]*)\\s*</$tag>", RegexOption.IGNORE_CASE)
            .find(xml)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()

    /**
     * Replaces the contents of every uid, password and passwd element, matched case-insensitively,
     * with MASKED.
     */
    private fun maskSensitiveControlXml(xml: String): String {
        return xml
            .replace(Regex("<uid>[^<]*</uid>", RegexOption.IGNORE_CASE), "<uid>MASKED</uid>")
            .replace(Regex("<password>[^<]*</password>", RegexOption.IGNORE_CASE), "<password>MASKED</password>")
            .replace(Regex("<passwd>[^<]*</passwd>", RegexOption.IGNORE_CASE), "<passwd>MASKED</passwd>")
    }

    /**
     * Accepts 8 to 64 characters, each an uppercase letter A to Z or a digit, so "ABCD1234" passes
     * while "abcd1234" and "ABC123" fail.
     */
    internal fun isValidUid(uid: String): Boolean =
        uid.length in 8..64 && uid.all { it in 'A'..'Z' || it in '0'..'9' }

    /**
     * Keeps only the last four characters, so "ABCDEFGH12" becomes "****GH12", while a UID of four
     * or fewer characters becomes just "****".
     */
    internal fun maskedUid(uid: String): String =
        if (uid.length > 4) "****${uid.takeLast(4)}" else "****"
}
