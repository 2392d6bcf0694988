/*
 * Stand-in for an IP camera (not a real device), written from CameraStreamValidator,
 * CameraNetworkScanner and discoverAtIp. From its own settings it answers RTSP OPTIONS and DESCRIBE
 * (an SDP with m=video for each stream path it has), the ONVIF SOAP calls GetCapabilities,
 * GetProfiles and GetStreamUri, and, when asked, WS-Discovery probes on 239.255.255.250:3702.
 * With a password set every request (but ONVIF's with openOnvif) needs the user's credentials: RTSP and HTTP answer 401 with a
 * Basic or Digest challenge and check the reply (RFC 2617); SOAP calls also pass with a WS-Security
 * UsernameToken (PasswordDigest = Base64(SHA-1(nonce + created + password)), or PasswordText).
 * In-process: CameraStandIn(...).start() and stop(); as a process: [main].
 */
package eu.dorretix.surveillancelauncher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class CameraStandIn(
    /** The address both servers listen on; in a network namespace, its interface's address. */
    val bindAddress: String = "127.0.0.1",
    /** 0 takes a free port: read [rtspPort] and [httpPort] after start(). */
    rtspPort: Int = 0,
    httpPort: Int = 0,
    val user: String = "admin",
    /** null: the camera asks for no credentials. */
    val password: String? = null,
    /** "Digest" or "Basic": the scheme that the 401 answers offer and that is accepted. */
    val authScheme: String = "Digest",
    val channels: List<Channel> = listOf(Channel("Camera", "/stream1", "/stream2")),
    val name: String = "Stand-in camera",
    /** Answers WS-Discovery probes, joining the group on [bindAddress]'s interface. */
    val discovery: Boolean = false,
    /** ONVIF answers without credentials, while RTSP still asks for the password. */
    val openOnvif: Boolean = false,
) {
    /** One video channel: its name and the RTSP paths (with their query, if any) of its two streams. */
    data class Channel(val name: String, val mainPath: String, val subPath: String)

    var rtspPort = rtspPort
        private set
    var httpPort = httpPort
        private set
    private var rtspServer: ServerSocket? = null
    private var httpServer: HttpServer? = null
    private var discoverySocket: MulticastSocket? = null
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()
    private val deviceId = UUID.randomUUID()

    fun start(): CameraStandIn {
        val address = InetAddress.getByName(bindAddress)
        val rtsp = ServerSocket(rtspPort, 50, address)
        rtspPort = rtsp.localPort
        rtspServer = rtsp
        thread(isDaemon = true, name = "camera-rtsp") {
            while (true) {
                val socket = runCatching { rtsp.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::serveRtsp) } }
            }
        }
        val http = HttpServer.create(InetSocketAddress(address, httpPort), 0)
        http.createContext("/onvif/") { exchange -> exchange.use { serveOnvif(it) } }
        http.start()
        httpPort = http.address.port
        httpServer = http
        if (discovery) startDiscovery(address)
        return this
    }

    fun stop() {
        rtspServer?.close()
        httpServer?.stop(0)
        discoverySocket?.close()
    }

    /** One RTSP connection: requests in turn until the client closes it. */
    private fun serveRtsp(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        val output = socket.getOutputStream()
        while (true) {
            val lines = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            if (lines.isEmpty()) return
            val (method, uri) = lines[0].split(' ').let { it[0] to it.getOrElse(1) { "" } }
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            headers["content-length"]?.toLongOrNull()?.let { reader.skip(it) }
            val known = channels.any { resource(uri) == it.mainPath || resource(uri) == it.subPath }
            var content = ""
            val (status, fields) = when {
                !authorized(method, uri, headers["authorization"]) -> "401 Unauthorized" to "WWW-Authenticate: ${challenge()}\r\n"
                method == "OPTIONS" -> "200 OK" to "Public: OPTIONS, DESCRIBE\r\n"
                method != "DESCRIBE" -> "405 Method Not Allowed" to "Allow: OPTIONS, DESCRIBE\r\n"
                !known -> "404 Not Found" to ""
                else -> {
                    content = "v=0\r\no=- 1 1 IN IP4 $bindAddress\r\ns=$name\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n" +
                        "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
                    "200 OK" to "Content-Base: $uri/\r\nContent-Type: application/sdp\r\n"
                }
            }
            println("Camera stand-in: $method ${resource(uri)} -> $status")
            val body = content.toByteArray(Charsets.UTF_8)
            output.write("RTSP/1.0 $status\r\nCSeq: ${headers["cseq"].orEmpty()}\r\n${fields}Content-Length: ${body.size}\r\n\r\n".toByteArray(Charsets.UTF_8) + body)
            output.flush()
        }
    }

    /** One SOAP call on the device or media service. */
    private fun serveOnvif(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if (path != "/onvif/device_service" && path != "/onvif/media_service") return reply(exchange, 404, "")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val operation = Regex("""<(?:\w+:)?Body\b[^>]*>\s*<(?:\w+:)?(\w+)""").find(body)?.groupValues?.get(1)
        println("Camera stand-in: ONVIF $operation on $path")
        if (!openOnvif && !tokenAuthorized(body) && !authorized("POST", exchange.requestURI.toString(), exchange.requestHeaders.getFirst("Authorization"))) {
            exchange.responseHeaders.add("WWW-Authenticate", challenge())
            return reply(exchange, 401, fault("ter:NotAuthorized", "Sender not authorized"))
        }
        // The address the client reached, for the service and stream addresses it is given.
        val host = exchange.requestHeaders.getFirst("Host")?.substringBeforeLast(':') ?: bindAddress
        val profiles = channels.flatMapIndexed { index, channel ->
            val source = "VideoSource_${index + 1}"
            listOf(
                Profile("Profile_${index + 1}_main", "${channel.name} main", source, channel.mainPath, 1920, 1080),
                Profile("Profile_${index + 1}_sub", "${channel.name} sub", source, channel.subPath, 640, 360),
            )
        }
        when (operation) {
            "GetCapabilities" -> reply(exchange, 200, "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
                "<tt:Device><tt:XAddr>http://$host:$httpPort/onvif/device_service</tt:XAddr></tt:Device>" +
                "<tt:Media><tt:XAddr>http://$host:$httpPort/onvif/media_service</tt:XAddr><tt:StreamingCapabilities>" +
                "<tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities></tt:Media>" +
                "</tds:Capabilities></tds:GetCapabilitiesResponse>")
            "GetProfiles" -> reply(exchange, 200, "<trt:GetProfilesResponse>" + profiles.joinToString("") { profile ->
                "<trt:Profiles token=\"${profile.token}\" fixed=\"true\"><tt:Name>${xml(profile.name)}</tt:Name>" +
                    "<tt:VideoSourceConfiguration token=\"Config_${profile.source}\"><tt:Name>${profile.source}</tt:Name>" +
                    "<tt:SourceToken>${profile.source}</tt:SourceToken></tt:VideoSourceConfiguration>" +
                    "<tt:VideoEncoderConfiguration token=\"Encoder_${profile.token}\"><tt:Name>H264</tt:Name><tt:Encoding>H264</tt:Encoding>" +
                    "<tt:Resolution><tt:Width>${profile.width}</tt:Width><tt:Height>${profile.height}</tt:Height></tt:Resolution>" +
                    "</tt:VideoEncoderConfiguration></trt:Profiles>"
            } + "</trt:GetProfilesResponse>")
            "GetStreamUri" -> {
                val token = element(body, "ProfileToken")?.trim()
                val profile = profiles.firstOrNull { it.token == token }
                    ?: return reply(exchange, 400, fault("ter:InvalidArgVal", "No such profile"))
                reply(exchange, 200, "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>${xml("rtsp://$host:$rtspPort${profile.streamPath}")}</tt:Uri>" +
                    "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>" +
                    "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>")
            }
            else -> reply(exchange, 400, fault("ter:ActionNotSupported", "Not supported: $operation"))
        }
    }

    private class Profile(val token: String, val name: String, val source: String, val streamPath: String, val width: Int, val height: Int)

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = if (body.isEmpty()) ByteArray(0) else ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" " +
            "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
            "xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>$body</s:Body></s:Envelope>").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/soap+xml; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fault(subcode: String, reason: String) = "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode>" +
        "<s:Value>$subcode</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">${xml(reason)}</s:Text></s:Reason></s:Fault>"

    /** A fresh 401 challenge of [authScheme]; Digest nonces are remembered for the check. */
    private fun challenge(): String {
        if (authScheme.equals("Basic", ignoreCase = true)) return "Basic realm=\"$name\""
        val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        nonces += nonce
        return "Digest realm=\"$name\", nonce=\"$nonce\", algorithm=MD5, qop=\"auth\""
    }

    /** Whether the Authorization header [value] carries the user's credentials for [method] on [uri]. */
    private fun authorized(method: String, uri: String, value: String?): Boolean {
        val secret = password ?: return true
        if (value == null || !value.startsWith("$authScheme ", ignoreCase = true)) return false
        val parameters = value.substring(authScheme.length + 1)
        if (authScheme.equals("Basic", ignoreCase = true)) {
            return runCatching { String(Base64.getDecoder().decode(parameters.trim()), Charsets.UTF_8) }.getOrNull() == "$user:$secret"
        }
        val fields = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""").findAll(parameters)
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        // RFC 2617 3.2.2: the digest's uri names the requested resource, absolute or as its path.
        val digestUri = fields["uri"].orEmpty()
        val ha1 = md5("$user:$name:$secret")
        val ha2 = md5("$method:$digestUri")
        val expected = if (fields["qop"] == null) md5("$ha1:${fields["nonce"]}:$ha2")
        else md5("$ha1:${fields["nonce"]}:${fields["nc"]}:${fields["cnonce"]}:${fields["qop"]}:$ha2")
        return fields["username"] == user && fields["realm"] == name && fields["nonce"] in nonces &&
            resource(digestUri) == resource(uri) && fields["response"] == expected
    }

    /** Whether the SOAP [body]'s WS-Security UsernameToken names the user and proves the password. */
    private fun tokenAuthorized(body: String): Boolean {
        val secret = password ?: return true
        val username = element(body, "Username")?.trim()?.let(::unxml) ?: return false
        val passwordType = Regex("""<(?:\w+:)?Password\b([^>]*)>""").find(body)?.groupValues?.get(1).orEmpty()
        val given = element(body, "Password")?.trim()?.let(::unxml) ?: return false
        val proven = if (passwordType.contains("PasswordDigest")) {
            val nonce = runCatching { Base64.getDecoder().decode(element(body, "Nonce")?.trim().orEmpty()) }.getOrNull() ?: return false
            val created = element(body, "Created")?.trim().orEmpty()
            val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + secret.toByteArray())
            Base64.getEncoder().encodeToString(digest) == given
        } else {
            given == secret
        }
        return username == user && proven
    }

    private fun startDiscovery(address: InetAddress) {
        val socket = MulticastSocket(WS_DISCOVERY_PORT)
        socket.joinGroup(InetSocketAddress(WS_DISCOVERY_GROUP, WS_DISCOVERY_PORT), NetworkInterface.getByInetAddress(address))
        discoverySocket = socket
        thread(isDaemon = true, name = "camera-ws-discovery") {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                if (runCatching { socket.receive(packet) }.isFailure) break
                val probe = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val types = element(probe, "Types")
                if (element(probe, "Action")?.trim()?.endsWith("/discovery/Probe") != true) continue
                if (types != null && !types.contains("NetworkVideoTransmitter")) continue
                println("Camera stand-in: WS-Discovery probe from ${packet.address.hostAddress}")
                val match = """<?xml version="1.0" encoding="UTF-8"?>
<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
<e:Header><w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID><w:RelatesTo>${element(probe, "MessageID")?.trim().orEmpty()}</w:RelatesTo>
<w:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</w:To><w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header>
<e:Body><d:ProbeMatches><d:ProbeMatch><w:EndpointReference><w:Address>urn:uuid:$deviceId</w:Address></w:EndpointReference>
<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/name/${URLEncoder.encode(name, "UTF-8")}</d:Scopes>
<d:XAddrs>http://$bindAddress:$httpPort/onvif/device_service</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></e:Body>
</e:Envelope>""".toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(match, match.size, packet.socketAddress))
            }
        }
    }

    private companion object {
        const val WS_DISCOVERY_PORT = 3702
        val WS_DISCOVERY_GROUP: InetAddress = InetAddress.getByName("239.255.255.250")

        /** The text of the first element [name] (any namespace prefix) in [xml]. */
        fun element(xml: String, name: String) =
            Regex("""<(?:\w+:)?$name\b[^>]*>(.*?)</(?:\w+:)?$name>""", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)

        /** The path and query of [uri], by which streams and digests name a resource. */
        fun resource(uri: String) = runCatching { URI(uri).let { it.rawPath + (it.rawQuery?.let { query -> "?$query" } ?: "") } }.getOrDefault(uri)

        fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        fun xml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun unxml(value: String) = value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    }
}

/**
 * The camera as its own process, e.g. inside a network namespace; settings as name=value:
 * bind=10.213.0.2 rtsp=554 http=80 user=admin password=secret auth=Digest|Basic name=Door
 * channels=Front:/stream1:/stream2,Back:/ch2/main:/ch2/sub discovery=on
 * (no password: an open camera). Runs until it is ended.
 */
fun main(args: Array<String>) {
    val settings = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val camera = CameraStandIn(
        bindAddress = settings["bind"] ?: "127.0.0.1",
        rtspPort = settings["rtsp"]?.toInt() ?: 554,
        httpPort = settings["http"]?.toInt() ?: 80,
        user = settings["user"] ?: "admin",
        password = settings["password"],
        authScheme = settings["auth"] ?: "Digest",
        channels = settings["channels"]?.split(',')?.map { it.split(':').let { (name, main, sub) -> CameraStandIn.Channel(name, main, sub) } }
            ?: listOf(CameraStandIn.Channel("Camera", "/stream1", "/stream2")),
        name = settings["name"] ?: "Stand-in camera",
        discovery = settings["discovery"] == "on",
    ).start()
    println("Camera stand-in ${camera.name} on ${camera.bindAddress}: RTSP ${camera.rtspPort}, ONVIF ${camera.httpPort}")
    Thread.currentThread().join()
}
