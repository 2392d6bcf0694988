/*
 * Resolves a camera UID to the registration endpoint that a P2P dispatcher reports over UDP.
 * resolve normalizes and validates the UID, looks up every dispatcher host through DNS, then sends
 * one encoded query from a single ephemeral socket to each address on port 9999. It reads replies
 * until a five-second deadline, decoding each with ReolinkP2pPacketCodec and parsing the XML with
 * regex helpers. It returns on the first reply with code 0 and a registration endpoint. Otherwise
 * the result depends on what arrived: an unknown-UID code, any decodable reply, or nothing.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ReolinkP2pDiscovery {
    private const val DISPATCHER_PORT = 9999
    private const val TOTAL_DISCOVERY_TIMEOUT_MS = 5_000L
    /**
     * Each receive waits at most this long, so the loop rechecks the deadline about every 700 ms,
     * and resolve can run past 5 s by up to one receive timeout.
     */
    private const val SOCKET_RECEIVE_TIMEOUT_MS = 700
    private const val RECEIVE_BUFFER_BYTES = 8192
    private const val LOG_TAG = "ReolinkP2p"
    private val dispatcherHosts = listOf(
        "p2p.reolink.com",
        "p2p1.reolink.com",
        "p2p2.reolink.com",
        "p2p3.reolink.com",
        "p2p6.reolink.com",
        "p2p7.reolink.com",
        "p2p8.reolink.com",
        "p2p9.reolink.com",
        "p2p14.reolink.com",
        "p2p15.reolink.com"
    )
    private val secureRandom = SecureRandom()

    /**
     * Runs on Dispatchers.IO because DNS lookups and socket receives block. The UID is checked
     * before DNS, and DNS runs before any socket work.
     */
    suspend fun resolve(uid: String): ReolinkP2pDiscoveryResult = withContext(Dispatchers.IO) {
        val normalizedUid = normalizeUid(uid)
        if (!isValidUid(normalizedUid)) {
            return@withContext ReolinkP2pDiscoveryResult.Failure(ReolinkP2pDiscoveryFailure.INVALID_UID)
        }

        val dispatcherAddresses = resolveDispatcherAddresses()
        if (dispatcherAddresses.isEmpty()) {
            return@withContext ReolinkP2pDiscoveryResult.Failure(ReolinkP2pDiscoveryFailure.DNS_UNAVAILABLE)
        }

        val uidLabel = maskedUid(normalizedUid)
        try {
            // Passing null creates an unbound socket, so reuseAddress can be set before bind;
            // binding to port 0 picks an ephemeral local port.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.broadcast = true
                socket.soTimeout = SOCKET_RECEIVE_TIMEOUT_MS
                socket.bind(InetSocketAddress(0))

                val plainPayload = buildDispatcherQuery(normalizedUid)
                    .toByteArray(Charsets.UTF_8)
                val packetId = nextTransmissionId()
                // The same encoded bytes and packet id are sent to every dispatcher address.
                val encoded = ReolinkP2pPacketCodec.encodeDiscovery(plainPayload, packetId)
                Log.i(LOG_TAG, "UID-Discovery gestartet: uid=$uidLabel, dispatcher=${dispatcherAddresses.size}, localPort=${socket.localPort}")

                // A send failure to one address is logged and skipped, so the remaining
                // dispatchers still receive the query.
                dispatcherAddresses.forEach { address ->
                    runCatching {
                        socket.send(DatagramPacket(encoded, encoded.size, address, DISPATCHER_PORT))
                    }.onFailure {
                        Log.d(LOG_TAG, "Dispatcher nicht erreichbar: ${address.hostAddress}:$DISPATCHER_PORT (${it.javaClass.simpleName})")
                    }
                }

                val deadline = System.currentTimeMillis() + TOTAL_DISCOVERY_TIMEOUT_MS
                val responseBuffer = ByteArray(RECEIVE_BUFFER_BYTES)
                var sawValidDispatcherResponse = false
                var deviceNotFound = false

                while (System.currentTimeMillis() < deadline) {
                    // A new packet over the shared buffer resets the length each time, so a short
                    // earlier reply does not limit the next read.
                    val packet = DatagramPacket(responseBuffer, responseBuffer.size)
                    try {
                        socket.receive(packet)
                    } catch (ignored: SocketTimeoutException) {
                        // A receive timeout only returns to the deadline check.
                        continue
                    }

                    val payload = ReolinkP2pPacketCodec.decodeDiscovery(
                        packet.data,
                        packet.offset,
                        packet.length
                    ) ?: continue
                    // Set as soon as a packet decodes, even if its XML then fails to parse; this
                    // flag separates INVALID_RESPONSE from NO_RESPONSE.
                    sawValidDispatcherResponse = true
                    val xml = payload.toString(Charsets.UTF_8)
                    val parsed = parseDispatcherResponse(xml, packet.address) ?: continue
                    val registration = parsed.registration
                    // Code 0 without a usable reg block is not treated as success, and the loop
                    // keeps waiting for another dispatcher.
                    if (parsed.responseCode == 0 && registration != null) {
                        val info = ReolinkP2pDispatcherInfo(
                            registration = registration,
                            relay = parsed.relay,
                            telemetry = parsed.telemetry,
                            // Keep the MTU within the usable UDP payload range
                            mtu = parsed.mtu.coerceIn(576, 65_507),
                            respondingServer = packet.address.hostAddress.orEmpty()
                        )
                        Log.i(LOG_TAG, "UID-Dispatcher gefunden: uid=$uidLabel, reg=${info.registration.host}:${info.registration.port}, relay=${info.relay != null}, mtu=${info.mtu}")
                        return@withContext ReolinkP2pDiscoveryResult.Success(info)
                    }
                    // The dispatcher reports -3 when it does not know the UID
                    if (parsed.responseCode == -3) {
                        deviceNotFound = true
                    }
                }

                when {
                    // An unknown-UID reply from any dispatcher takes precedence: one -3 plus one
                    // garbled reply still gives DeviceNotFound.
                    deviceNotFound -> ReolinkP2pDiscoveryResult.DeviceNotFound
                    sawValidDispatcherResponse -> ReolinkP2pDiscoveryResult.Failure(ReolinkP2pDiscoveryFailure.INVALID_RESPONSE)
                    else -> ReolinkP2pDiscoveryResult.Failure(ReolinkP2pDiscoveryFailure.NO_RESPONSE)
                }
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG, "UID-Discovery Transportfehler: uid=$uidLabel, type=${e.javaClass.simpleName}")
            ReolinkP2pDiscoveryResult.Failure(ReolinkP2pDiscoveryFailure.NETWORK_UNAVAILABLE)
        }
    }

    internal fun normalizeUid(uid: String): String = uid.trim().uppercase(Locale.ROOT)

    /**
     * Checked after normalizing, so " abcd1234 " passes as "ABCD1234", while dashes or other
     * symbols fail.
     */
    internal fun isValidUid(uid: String): Boolean =
        uid.length in 8..64 && uid.all { it in 'A'..'Z' || it in '0'..'9' }

    /**
     * For example, "ABCD1234" becomes "****1234"; a UID of four or fewer characters reveals
     * nothing.
     */
    internal fun maskedUid(uid: String): String =
        if (uid.length > 4) {
            "****" + uid.takeLast(4)
        } else {
            "****"
        }

    /**
     * A host whose lookup fails adds no addresses instead of aborting, and an IP shared by several
     * hosts is queried only once.
     */
    internal fun resolveDispatcherAddresses(): List<InetAddress> =
        dispatcherHosts
            .flatMap { host ->
                runCatching { InetAddress.getAllByName(host).toList() }.getOrDefault(emptyList())
            }
            .distinctBy { it.hostAddress }

    /**
     * nextInt(Int.MAX_VALUE - 1) gives 0..MAX-2, and adding one gives 1..Int.MAX_VALUE-1, so the
     * id is never zero or negative.
     */
    internal fun nextTransmissionId(): Int = secureRandom.nextInt(Int.MAX_VALUE - 1) + 1

    internal fun buildDispatcherQuery(uid: String): String =
        "<P2P><C2M_Q><uid>$uid</uid><p>MAC</p></C2M_Q></P2P>"

    internal fun parseDispatcherResponse(xml: String, sourceAddress: InetAddress): ParsedDispatcherResponse? {
        // Returns null without both P2P tags or a numeric rsp; the caller then skips the packet.
        if ("<P2P>" !in xml || "</P2P>" !in xml) return null
        val responseCode = tagValue(xml, "rsp")?.toIntOrNull() ?: return null
        val registration = endpointFromBlock(xml, "reg")
        val relay = endpointFromBlock(xml, "relay")
        val telemetry = endpointFromBlock(xml, "t")
        // A missing, non-numeric or non-positive mtu falls back to 1350; resolve later clamps the
        // value to 576..65507.
        val mtu = tagValue(xml, "mtu")?.toIntOrNull()?.takeIf { it > 0 } ?: 1350
        return ParsedDispatcherResponse(
            responseCode = responseCode,
            registration = registration,
            relay = relay,
            telemetry = telemetry,
            mtu = mtu
        )
    }

    private fun endpointFromBlock(xml: String, tag: String): ReolinkP2pEndpoint? {
        // The match is non-greedy, case-insensitive and spans lines, so only the first block with
        // this tag is used.
        val block = Regex(
            "<$tag>(.*?)</$tag>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(xml)?.groupValues?.getOrNull(1) ?: return null
        val host = tagValue(block, "ip")?.trim().orEmpty()
        val port = tagValue(block, "port")?.toIntOrNull() ?: 0
        // A block with a blank ip, or with a port outside 1..65535, counts as absent.
        if (host.isBlank() || port !in 1..65_535) return null
        return ReolinkP2pEndpoint(host = host, port = port)
    }

    private fun tagValue(xml: String, tag: String): String? =
        Regex("<$tag>\\s*([^<]*)\\s*</$tag>", RegexOption.IGNORE_CASE)
            .find(xml)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()

    /**
     * Holds the raw parse result, before resolve clamps the MTU and checks for success.
     */
    internal data class ParsedDispatcherResponse(
        val responseCode: Int,
        val registration: ReolinkP2pEndpoint?,
        val relay: ReolinkP2pEndpoint?,
        val telemetry: ReolinkP2pEndpoint?,
        val mtu: Int
    )
}
