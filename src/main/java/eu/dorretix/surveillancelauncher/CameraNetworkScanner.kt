/*
 * Finds cameras on the local network in two stages and merges them per IPv4 address. The first
 * stage sends one WS-Discovery multicast probe and collects ONVIF answers for a fixed window. The
 * second stage tries an RTSP OPTIONS request on two ports for every host of the device's /24
 * subnet, with a limited number running in parallel. RTSP hits are merged into the same
 * address-keyed map as the ONVIF entries, and the combined list is sorted. requiresAuthentication
 * can run afterwards on one camera to probe its RTSP and ONVIF endpoints again for a login
 * requirement.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CameraNetworkScanner(private val context: Context) {
    /**
     * Runs on the IO dispatcher but calls onProgress on the main thread, once after each
     * address/port probe, whether or not the probe succeeded. A failing ONVIF discovery is
     * swallowed into an empty list, so the RTSP sweep still runs.
     */
    suspend fun scan(onProgress: (checked: Int, total: Int) -> Unit): List<DiscoveredCamera> =
        withContext(Dispatchers.IO) {
            // Insertion-ordered and keyed by IP, so one address never yields two cameras. It is
            // written from parallel coroutines, so each later access to it is guarded by
            // synchronized(found).
            val found = LinkedHashMap<String, DiscoveredCamera>()
            runCatching { discoverOnvif() }.getOrDefault(emptyList()).forEach { camera ->
                found[camera.ipAddress] = camera
                Log.i(
                    LOG_TAG,
                    "ONVIF gefunden: ip=${camera.ipAddress}, onvifPort=${camera.onvifPort ?: "unbekannt"}, service=${camera.onvifServiceUrl.safeEndpoint()}"
                )
            }

            val addresses = localSubnetAddresses()
            val ports = listOf(554, ALTERNATIVE_RTSP_PORT)
            val totalHosts = addresses.size * ports.size
            var checkedHosts = 0
            // Uses its own lock, separate from found, so progress counting does not wait on the
            // merge.
            val progressMutex = Any()
            coroutineScope {
                // Caps open sockets at MAX_PARALLEL_PROBES; all other async jobs suspend until a
                // permit is free.
                val limit = Semaphore(MAX_PARALLEL_PROBES)
                addresses.flatMap { address ->
                    ports.map { port ->
                        async {
                            limit.withPermit {
                                val rtspProbe = probeRtsp(address, port)
                                if (rtspProbe.reachable) {
                                    synchronized(found) {
                                        val previous = found[address]
                                        // An already known standard RTSP port wins over the alternative one
                                        val displayPort = when {
                                            previous?.supportsRtsp == true && previous.port == 554 -> previous.port
                                            port == 554 -> port
                                            else -> if (previous?.supportsRtsp == true) previous.port else port
                                        }
                                        // Rebuilds the entry rather than replacing it, carrying
                                        // over the ONVIF flag, service URL and any earlier
                                        // authentication flag, so the RTSP and ONVIF results for
                                        // one host end up in a single camera.
                                        found[address] = DiscoveredCamera(
                                            ipAddress = address,
                                            port = displayPort,
                                            supportsOnvif = previous?.supportsOnvif == true,
                                            supportsRtsp = true,
                                            requiresAuthentication = previous?.requiresAuthentication == true || rtspProbe.requiresAuthentication,
                                            onvifServiceUrl = previous?.onvifServiceUrl
                                        )
                                        Log.i(
                                            LOG_TAG,
                                            "RTSP gefunden/zusammengeführt: ip=$address, onvifPort=${previous?.onvifPort ?: "keiner"}, rtspPort=${displayPort}, onvifPriorisiert=${previous?.supportsOnvif == true}"
                                        )
                                    }
                                }
                                // The counter is read inside the same lock, so each probe reports
                                // a distinct count from 1 up to totalHosts.
                                val checked = synchronized(progressMutex) {
                                    checkedHosts += 1
                                    checkedHosts
                                }
                                withContext(Dispatchers.Main) {
                                    onProgress(checked, totalHosts)
                                }
                            }
                        }
                    }
                }.awaitAll()
            }

            found.values.forEach { camera ->
                Log.i(
                    LOG_TAG,
                    "Scannergebnis: ip=${camera.ipAddress}, anzeigePort=${camera.preferredDisplayPort}, onvifPort=${camera.onvifPort ?: "keiner"}, rtspPort=${if (camera.supportsRtsp) camera.port else "keiner"}, protokoll=${if (camera.supportsOnvif && camera.supportsRtsp) "ONVIF+RTSP" else if (camera.supportsOnvif) "ONVIF" else "RTSP"}"
                )
            }

            found.values.sortedWith(
                compareByDescending<DiscoveredCamera> { it.supportsOnvif }
                    .thenBy { it.ipAddress.ipv4SortValue() }
                    .thenBy { it.port }
            )
        }

    /**
     * Probes again instead of trusting the scan: RTSP only when the camera supports it, and ONVIF
     * only when a service URL is known. Any one source reporting a login requirement, including
     * the stored flag, makes the result true.
     */
    suspend fun requiresAuthentication(camera: DiscoveredCamera): Boolean = withContext(Dispatchers.IO) {
        val rtspAuthRequired = if (camera.supportsRtsp) {
            probeRtsp(camera.ipAddress, camera.port).requiresAuthentication
        } else {
            false
        }
        val onvifAuthRequired = camera.onvifServiceUrl?.let(::probeOnvifAuthentication) == true
        camera.requiresAuthentication || rtspAuthRequired || onvifAuthRequired
    }

    private fun discoverOnvif(): List<DiscoveredCamera> {
        // A missing WifiManager only skips the multicast lock; the probe is still sent.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val multicastLock = wifiManager?.createMulticastLock(MULTICAST_LOCK_TAG)?.apply {
            // Non-reference-counted, so the single release in finally frees it however often
            // acquire was called.
            setReferenceCounted(false)
            acquire()
        }
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // Each receive blocks for at most this long and then throws; runCatching turns
                // that into a skipped iteration, so the loop keeps polling until the discovery
                // window ends.
                socket.soTimeout = ONVIF_RECEIVE_TIMEOUT_MS
                val payload = createOnvifProbe().toByteArray(Charsets.UTF_8)
                socket.send(
                    DatagramPacket(
                        payload,
                        payload.size,
                        InetAddress.getByName(ONVIF_MULTICAST_ADDRESS),
                        ONVIF_MULTICAST_PORT
                    )
                )

                val results = LinkedHashMap<String, DiscoveredCamera>()
                val deadline = System.currentTimeMillis() + ONVIF_DISCOVERY_WINDOW_MS
                while (System.currentTimeMillis() < deadline) {
                    // A fresh buffer per packet, because a DatagramPacket reused across receive
                    // calls would shrink its length to the previous datagram.
                    val buffer = ByteArray(ONVIF_PACKET_SIZE)
                    val packet = DatagramPacket(buffer, buffer.size)
                    val received = runCatching { socket.receive(packet) }.isSuccess
                    if (!received) {
                        continue
                    }
                    val response = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    val discoveredPayloadUrls = response.extractOnvifServiceUrls()
                    // A response may list several XAddrs URLs; every distinct IPv4 host among them
                    // becomes a camera. Hostnames and IPv6 literals are dropped here.
                    val discoveredPayloadHosts = discoveredPayloadUrls
                        .mapNotNull { url -> runCatching { URI(url).host }.getOrNull() }
                        .filter { host -> host.isValidIpv4() }
                        .toSet()
                    // Falls back to the UDP sender's address only when no usable host appeared in
                    // the payload.
                    val discoveredHosts = discoveredPayloadHosts.ifEmpty {
                        setOfNotNull(packet.address.hostAddress?.takeIf { host -> host.isValidIpv4() })
                    }
                    discoveredHosts.forEach { host ->
                        val serviceUrl = discoveredPayloadUrls.firstOrNull { url ->
                            runCatching { URI(url).host }.getOrNull().equals(host, ignoreCase = true)
                        }
                        // A later response for the same host overwrites the earlier one.
                        results[host] = DiscoveredCamera(
                            ipAddress = host,
                            supportsOnvif = true,
                            onvifServiceUrl = serviceUrl
                        )
                    }
                }
                return results.values.toList()
            }
        } finally {
            if (multicastLock?.isHeld == true) {
                multicastLock.release()
            }
        }
    }

    private fun localSubnetAddresses(): List<String> {
        // Takes the first site-local IPv4 address of any interface that is up and not loopback.
        // Without one, the RTSP sweep has no targets.
        val localAddress = NetworkInterface.getNetworkInterfaces()
            ?.toList()
            .orEmpty()
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?: return emptyList()

        // Masks bytes to unsigned, e.g. signed byte -64 becomes 192.
        val octets = localAddress.address.map { it.toInt() and 0xff }
        // Assumes a /24 network: keeps the first three octets, enumerates hosts 1 to 254 and
        // removes the device's own address.
        return (1..254).map { host -> "${octets[0]}.${octets[1]}.${octets[2]}.$host" }
            .filterNot { it == localAddress.hostAddress }
    }

    /**
     * Any exception, including connect or read timeouts, yields the no-argument RtspProbeResult.
     */
    private fun probeRtsp(address: String, port: Int): RtspProbeResult = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(address, port), RTSP_CONNECT_TIMEOUT_MS)
            socket.soTimeout = RTSP_READ_TIMEOUT_MS
            socket.getOutputStream().write(
                (
                    "OPTIONS rtsp://$address:$port/ RTSP/1.0\r\n" +
                        "CSeq: 1\r\n" +
                        "User-Agent: iM-Security-Scanner\r\n\r\n"
                    ).toByteArray(Charsets.US_ASCII)
            )
            socket.getOutputStream().flush()
            // Only the status line is read. An empty or closed stream gives an empty string, which
            // does not count as an RTSP reply.
            val statusLine = socket.getInputStream().bufferedReader(Charsets.US_ASCII).readLine().orEmpty()
            val reachable = statusLine.startsWith("RTSP/1.0") || statusLine.startsWith("RTSP/2.0")
            // The second space-separated token is the status code, e.g. "RTSP/1.0 401
            // Unauthorized" gives reachable with authentication required.
            val authRequired = reachable && statusLine.split(' ').getOrNull(1) == "401"
            RtspProbeResult(reachable, authRequired)
        }
    } catch (_: Throwable) {
        RtspProbeResult()
    }

    /**
     * Plain http URLs are handled over a raw socket; any other scheme goes through
     * HttpURLConnection. Any exception along either path gives false.
     */
    private fun probeOnvifAuthentication(serviceUrl: String): Boolean = runCatching {
        val requestUri = URI(serviceUrl)
        if (requestUri.scheme.equals("http", ignoreCase = true)) {
            return@runCatching probeCleartextOnvifAuthentication(requestUri)
        }

        val requestBody = ONVIF_CAPABILITIES_REQUEST.toByteArray(Charsets.UTF_8)
        val connection = (URL(serviceUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = ONVIF_HTTP_CONNECT_TIMEOUT_MS
            readTimeout = ONVIF_HTTP_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            setFixedLengthStreamingMode(requestBody.size)
        }
        try {
            connection.outputStream.use { it.write(requestBody) }
            val responseCode = connection.responseCode
            // A 401 or 403, or any challenge header, is enough. Otherwise an ONVIF SOAP fault
            // naming NotAuthorized in the error body also counts.
            if (
                responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
                connection.getHeaderField("WWW-Authenticate") != null
            ) {
                return@runCatching true
            }
            // errorStream is null on success responses, which then reads as an empty body and
            // gives false.
            val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            errorBody.contains("NotAuthorized", ignoreCase = true)
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun probeCleartextOnvifAuthentication(requestUri: URI): Boolean {
        val host = requestUri.host ?: return false
        // URI.port is -1 when the URL carries no port, so port 80 is used.
        val port = requestUri.port.takeIf { it > 0 } ?: ONVIF_HTTP_DEFAULT_PORT
        val path = buildString {
            // Keeps the raw, still-encoded path and query so the request target matches the
            // advertised URL byte for byte.
            append(requestUri.rawPath?.takeIf(String::isNotBlank) ?: "/")
            requestUri.rawQuery?.let { query ->
                append('?')
                append(query)
            }
        }
        val requestBody = ONVIF_CAPABILITIES_REQUEST.toByteArray(Charsets.UTF_8)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), ONVIF_HTTP_CONNECT_TIMEOUT_MS)
            socket.soTimeout = ONVIF_HTTP_READ_TIMEOUT_MS
            socket.getOutputStream().apply {
                write(
                    (
                        "POST $path HTTP/1.1\r\n" +
                            "Host: $host:$port\r\n" +
                            "Content-Type: application/soap+xml; charset=utf-8\r\n" +
                            "Content-Length: ${requestBody.size}\r\n" +
                            "Connection: close\r\n\r\n"
                        ).toByteArray(Charsets.US_ASCII)
                )
                write(requestBody)
                flush()
            }
            val reader = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
            val statusLine = reader.readLine().orEmpty()
            // A malformed status line gives null and falls through to the header and body scan.
            val statusCode = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            if (
                statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                statusCode == HttpURLConnection.HTTP_FORBIDDEN
            ) {
                return true
            }
            // Scans headers and body together, at most MAX_ONVIF_AUTH_RESPONSE_LINES lines, for a
            // challenge header or a NotAuthorized fault.
            return reader.lineSequence()
                .take(MAX_ONVIF_AUTH_RESPONSE_LINES)
                .any { line ->
                    line.contains("WWW-Authenticate", ignoreCase = true) ||
                        line.contains("NotAuthorized", ignoreCase = true)
                }
        }
    }

    /**
     * The MessageID is a new random UUID on every call, so each scan sends a distinct probe
     * message.
     */
    private fun createOnvifProbe(): String = """
            <?xml version="1.0" encoding="UTF-8"?>
            <e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope"
                xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing"
                xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"
                xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
                <e:Header>
                    <w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID>
                    <w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>
                    <w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>
                </e:Header>
                <e:Body>
                    <d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe>
                </e:Body>
            </e:Envelope>
        """.trimIndent()

    /**
     * XAddrs holds a whitespace-separated URL list, so each match is split. Only http and https
     * entries are kept, with duplicates removed in first-seen order.
     */
    private fun String.extractOnvifServiceUrls(): List<String> =
        XADDRS_REGEX.findAll(this)
            .flatMap { match -> Regex("\\s+").split(match.groupValues[1].trim()).asSequence() }
            .filter { value -> value.startsWith("http://") || value.startsWith("https://") }
            .distinct()
            .toList()

    private fun String.isValidIpv4(): Boolean {
        val parts = split('.')
        return parts.size == 4 && parts.all { part ->
            part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }

    private fun String.ipv4SortValue(): Long =
        split('.').fold(0L) { acc, value -> (acc shl 8) + (value.toLongOrNull() ?: 0L) }

    /**
     * Logs only scheme, host, port and path, so user info, query and fragment never reach the log.
     * A parse failure gives a fixed marker instead of throwing.
     */
    private fun String?.safeEndpoint(): String {
        if (isNullOrBlank()) {
            return "unbekannt"
        }
        return runCatching {
            val uri = URI(this)
            buildString {
                append(uri.scheme?.lowercase(Locale.ROOT).orEmpty())
                append("://")
                append(uri.host ?: "<kein-host>")
                if (uri.port > 0) {
                    append(':')
                    append(uri.port)
                }
                append(uri.rawPath?.takeIf(String::isNotBlank) ?: "/")
            }
        }.getOrDefault("<ungültiger-endpoint>")
    }

    private companion object {
        const val LOG_TAG = "CameraScan"
        const val ALTERNATIVE_RTSP_PORT = 8554
        const val MAX_PARALLEL_PROBES = 32
        /**
         * These timeouts bound how long a host that is silent or closed holds one of the parallel
         * permits.
         */
        const val RTSP_CONNECT_TIMEOUT_MS = 250
        const val RTSP_READ_TIMEOUT_MS = 500
        const val ONVIF_DISCOVERY_WINDOW_MS = 1_800
        const val ONVIF_RECEIVE_TIMEOUT_MS = 300
        const val ONVIF_PACKET_SIZE = 16 * 1024
        private const val ONVIF_MULTICAST_ADDRESS = "239.255.255.250"
        private const val ONVIF_MULTICAST_PORT = 3702
        private const val ONVIF_CAPABILITIES_REQUEST = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope">
    <s:Body>
        <GetCapabilities xmlns="http://www.onvif.org/ver10/device/wsdl">
            <Category>All</Category>
        </GetCapabilities>
    </s:Body>
</s:Envelope>"""
        const val ONVIF_HTTP_CONNECT_TIMEOUT_MS = 800
        const val ONVIF_HTTP_READ_TIMEOUT_MS = 1_200
        const val ONVIF_HTTP_DEFAULT_PORT = 80
        const val MAX_ONVIF_AUTH_RESPONSE_LINES = 200
        const val MULTICAST_LOCK_TAG = "im_security_onvif_discovery"
        /**
         * The namespace prefix is optional and matching ignores case. The lazy group with
         * DOT_MATCHES_ALL captures each element's content separately, even across line breaks.
         */
        private val XADDRS_REGEX = Regex(
            pattern = """<(?:\w+:)?XAddrs\b[^>]*>(.*?)</(?:\w+:)?XAddrs>""",
            options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
    }
}
