/*
 * Stand-in for a Reolink camera reached by its UID and for the P2P dispatcher that knows it (not a
 * real device or service), written from ReolinkP2pPacketCodec, ReolinkP2pDiscovery,
 * ReolinkP2pSessionNegotiator, ReolinkBaichuanLogin, ReolinkBaichuanDeviceInfo and
 * ReolinkBaichuanVideoStream. Three UDP sockets on one address:
 * - the dispatcher (port 9999): C2M_Q for its own UID names the registration endpoint (rsp 0);
 *   any other UID gets rsp -3;
 * - the registration server: C2R_C gets R2C_T with a session id, the client's id and the device's
 *   address as its local (dev) and mapped (dmap) endpoint; rsp -3 for another UID;
 * - the device: C2D_T is confirmed with D2C_CFM (its device id and a connection nonce); then
 *   Baichuan messages in the UDP framing, with sequence numbers taken only in order, an
 *   acknowledgement for each and a resend of what is unacknowledged after a repeated one: the
 *   login (cmd 1; the nonce, user and password digests checked, 401 for wrong ones, 400 for the
 *   first [notReady] requests), the device info (cmd 80, its [name]) and the video (cmd 3: stream
 *   info, then the H.264 frames of src/test/resources/reolink-frames.h264 in a loop, 10 a second).
 * Its P2P XOR key words and Baichuan key table are zero, as in the app.
 * In-process: ReolinkStandIn(...).start() and stop(); as a process: [main].
 */
package eu.dorretix.surveillancelauncher.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class ReolinkStandIn(
    val bindAddress: String = "127.0.0.1",
    dispatcherPort: Int = 9999,
    /** 0 takes a free port: read [registrationPort] and [devicePort] after start(). */
    registrationPort: Int = 0,
    devicePort: Int = 0,
    val uid: String = "95270000STANDIN1",
    val user: String = "admin",
    val password: String = "secret",
    val name: String = "Driveway",
    /** How many login requests are answered 400 (not ready yet) before they are checked. */
    var notReady: Int = 0,
) {
    var dispatcherPort = dispatcherPort
        private set
    var registrationPort = registrationPort
        private set
    var devicePort = devicePort
        private set
    private val sockets = mutableListOf<DatagramSocket>()
    private val sessions = ConcurrentHashMap<SocketAddress, Session>()
    private val random = SecureRandom()
    private val frames = accessUnits(
        ReolinkStandIn::class.java.getResourceAsStream("/reolink-frames.h264")!!.use { it.readBytes() },
    )

    fun start(): ReolinkStandIn {
        dispatcherPort = listen(dispatcherPort, "dispatcher", p2p("dispatcher") { socket, xml, from ->
            val reply = if (tag(xml, "uid") == uid) {
                "<reg><ip>$bindAddress</ip><port>$registrationPort</port></reg><mtu>1350</mtu><rsp>0</rsp>"
            } else {
                "<rsp>-3</rsp>"
            }
            sendP2p(socket, from, "<P2P><M2C_Q_R>$reply</M2C_Q_R></P2P>")
        })
        registrationPort = listen(registrationPort, "registration", p2p("registration") { socket, xml, from ->
            if (!xml.contains("<C2R_C>")) return@p2p
            val reply = if (tag(xml, "uid") == uid) {
                val device = "<ip>$bindAddress</ip><port>$devicePort</port>"
                "<sid>${random.nextInt(Int.MAX_VALUE)}</sid><cid>${tag(xml, "cid")}</cid><dmap>$device</dmap><dev>$device</dev><rsp>0</rsp>"
            } else {
                "<rsp>-3</rsp>"
            }
            sendP2p(socket, from, "<P2P><R2C_T>$reply</R2C_T></P2P>")
        })
        devicePort = listen(devicePort, "device", ::serveDatagram)
        return this
    }

    fun stop() = sockets.forEach(DatagramSocket::close)

    /** A receiving thread on [port] that hands each datagram to [serve]. */
    private fun listen(port: Int, label: String, serve: (DatagramSocket, ByteArray, SocketAddress) -> Unit): Int {
        val socket = DatagramSocket(InetSocketAddress(bindAddress, port))
        sockets += socket
        thread(isDaemon = true, name = "reolink-$label") {
            val buffer = ByteArray(65_536)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.getOrNull() ?: break
                val data = packet.data.copyOfRange(0, packet.length)
                runCatching { serve(socket, data, packet.socketAddress) }.onFailure { println("Reolink stand-in $label: $it") }
            }
        }
        return socket.localPort
    }

    /** Hands the XML of each P2P packet to [serve]. */
    private fun p2p(label: String, serve: (DatagramSocket, String, SocketAddress) -> Unit) = { socket: DatagramSocket, data: ByteArray, from: SocketAddress ->
        decodeP2p(data)?.let { xml -> println("Reolink stand-in $label: $xml"); serve(socket, xml, from) } ?: Unit
    }

    private fun serveDevice(socket: DatagramSocket, xml: String, from: SocketAddress) {
        if (!xml.contains("<C2D_T>")) return
        val sid = tag(xml, "sid").orEmpty()
        val cid = tag(xml, "cid")?.toLongOrNull() ?: return
        // The map and the local probe of one client come from one address: they share a session.
        val session = sessions[from]?.takeIf { it.sid == sid }
            ?: Session(socket, from, sid, cid, random.nextInt(Int.MAX_VALUE).toLong(), nonce()).also { sessions[from] = it }
        sendP2p(socket, from, "<P2P><D2C_CFM><sid>$sid</sid><conn>${tag(xml, "conn")}</conn><rsp>0</rsp>" +
            "<cid>$cid</cid><did>${session.deviceId}</did><nc>${session.nonce}</nc></D2C_CFM></P2P>")
    }

    private fun serveDatagram(socket: DatagramSocket, data: ByteArray, from: SocketAddress) {
        val magic = data.copyOfRange(0, 4)
        if (magic.contentEquals(P2P_MAGIC)) return decodeP2p(data)?.let { serveDevice(socket, it, from) } ?: Unit
        val session = sessions[from] ?: return
        val header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (header.getInt(4).toLong() and 0xFFFF_FFFFL != session.deviceId) return
        when {
            magic.contentEquals(ACK_MAGIC) -> session.acknowledged(header.getInt(16).toLong() and 0xFFFF_FFFFL)
            magic.contentEquals(DATA_MAGIC) -> {
                val sequence = header.getInt(12).toLong() and 0xFFFF_FFFFL
                val payload = data.copyOfRange(20, 20 + header.getInt(16))
                // Only the next sequence number is taken; anything else repeats the last acknowledgement.
                val taken = synchronized(session) {
                    (sequence == session.received + 1).also { if (it) session.received = sequence }
                }
                session.sendAck()
                if (taken) serveMessage(session, payload)
            }
        }
    }

    /** One Baichuan message: 24-byte header (20 for the legacy classes), then its body. */
    private fun serveMessage(session: Session, message: ByteArray) {
        val header = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN)
        if (!message.copyOfRange(0, 4).contentEquals(BC_MAGIC)) return
        val command = header.getInt(4)
        val messageId = header.getInt(12)
        val channel = messageId and 0xFF
        val headerLength = if ((header.getShort(18).toInt() and 0xFFFF) in setOf(0x6514, 0x6614)) 20 else 24
        val body = message.copyOfRange(headerLength, headerLength + header.getInt(8))
        println("Reolink stand-in device: cmd $command, message ${"%x".format(messageId)}, ${body.size} bytes")
        when (command) {
            1 -> if (body.isEmpty()) {
                val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<body>\n<Encryption version=\"1.1\">\n<type>md5</type>\n" +
                    "<nonce>${session.nonce}</nonce>\n</Encryption>\n</body>\n"
                session.send(message(1, messageId, 200, crypt(xml.toByteArray(), channel)))
            } else {
                val login = String(crypt(body, channel), Charsets.UTF_8)
                val code = when {
                    notReady > 0 -> 400.also { notReady-- }
                    tag(login, "userName") == md5("$user${session.nonce}") &&
                        tag(login, "password") == md5("$password${session.nonce}") -> 200
                    else -> 401
                }
                if (code == 200) session.key = md5("${session.nonce}-$password").take(16).toByteArray()
                val xml = if (code == 200) "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<body>\n<DeviceInfo version=\"1.1\">\n" +
                    "<type>ipc</type>\n</DeviceInfo>\n</body>\n" else ""
                session.send(message(1, messageId, code, crypt(xml.toByteArray(), channel)))
            }
            80 -> {
                val key = session.key ?: return session.send(message(80, messageId, 401, ByteArray(0)))
                val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<body>\n<DevInfo version=\"1.1\">\n<type>ipc</type>\n" +
                    "<name>$name</name>\n<firmVer>stand-in</firmVer>\n</DevInfo>\n</body>\n"
                session.send(message(80, messageId, 200, aes(xml.toByteArray(), key, Cipher.ENCRYPT_MODE)))
            }
            3 -> {
                val key = session.key ?: return session.send(message(3, messageId, 401, ByteArray(0)))
                val preview = String(aes(body, key, Cipher.DECRYPT_MODE), Charsets.UTF_8)
                if (tag(preview, "streamType") !in setOf("mainStream", "subStream")) return session.send(message(3, messageId, 400, ByteArray(0)))
                session.send(message(3, messageId, 200, ByteArray(0)))
                thread(isDaemon = true, name = "reolink-video") { stream(session, messageId, key) }
            }
            else -> session.send(message(command, messageId, 400, ByteArray(0)))
        }
    }

    /**
     * The video: a stream info packet, then one frame a message, 10 a second, until the client's
     * acknowledgements stop for 5 s or its session is replaced.
     */
    private fun stream(session: Session, messageId: Int, key: ByteArray) {
        val extension = aes(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Extension version=\"1.1\">\n" +
            "<binaryData>1</binaryData>\n</Extension>\n").toByteArray(), key, Cipher.ENCRYPT_MODE)
        var media = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put("1001".toByteArray()).putInt(32)
            .putInt(WIDTH).putInt(HEIGHT).putInt(10).array()
        var index = 0
        while (sessions[session.address] === session && System.currentTimeMillis() - session.lastAckAt < 5_000) {
            val frame = frames[index % frames.size]
            val keyFrame = frame.any { it.type == 5 }
            val data = frame.fold(ByteArray(0)) { all, unit -> all + START_CODE + unit.bytes }
            val padding = (8 - data.size % 8) % 8
            media += ByteBuffer.allocate(24 + data.size + padding).order(ByteOrder.LITTLE_ENDIAN)
                .put((if (keyFrame) "00dc" else "01dc").toByteArray()).put("H264".toByteArray()).putInt(data.size).putInt(0)
                .putInt(index * 100_000).putInt(0).put(data).array()
            if (runCatching { session.send(message(3, messageId, 200, extension + media, payloadOffset = extension.size)) }.isFailure) return
            media = ByteArray(0)
            index++
            Thread.sleep(100)
        }
        println("Reolink stand-in device: video ended after $index frames")
    }

    /** One client's session on the device: its ids, the nonce, sequence numbers both ways and the unacknowledged datagrams. */
    private inner class Session(
        val socket: DatagramSocket,
        val address: SocketAddress,
        val sid: String,
        val clientId: Long,
        val deviceId: Long,
        val nonce: String,
    ) {
        var key: ByteArray? = null
        var received = -1L
        @Volatile var lastAckAt = System.currentTimeMillis()
        private var nextSequence = 0L
        private var lastAck = -1L
        private var resentAt = 0L
        private val unacknowledged = sortedMapOf<Long, ByteArray>()

        /** A message in datagrams of at most 1330 payload bytes, each under the next sequence number. */
        @Synchronized
        fun send(message: ByteArray) {
            for (start in message.indices step 1_330) {
                val chunk = message.copyOfRange(start, minOf(message.size, start + 1_330))
                val datagram = ByteBuffer.allocate(20 + chunk.size).order(ByteOrder.LITTLE_ENDIAN).put(DATA_MAGIC)
                    .putInt(clientId.toInt()).putInt(deviceId.toInt()).putInt(nextSequence.toInt()).putInt(chunk.size).put(chunk).array()
                unacknowledged[nextSequence++] = datagram
                socket.send(DatagramPacket(datagram, datagram.size, address))
            }
        }

        @Synchronized
        fun sendAck() {
            if (received < 0) return
            val ack = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put(ACK_MAGIC).putInt(clientId.toInt())
                .putLong(0).putInt(received.toInt()).putInt(0).putInt(0).array()
            socket.send(DatagramPacket(ack, ack.size, address))
        }

        /** A repeated acknowledgement means the client dropped what followed it: that is sent again. */
        @Synchronized
        fun acknowledged(sequence: Long) {
            lastAckAt = System.currentTimeMillis()
            unacknowledged.headMap(sequence + 1).clear()
            val now = System.currentTimeMillis()
            if (sequence == lastAck && unacknowledged.isNotEmpty() && now - resentAt > 200) {
                resentAt = now
                unacknowledged.values.forEach { socket.send(DatagramPacket(it, it.size, address)) }
            }
            lastAck = sequence
        }
    }

    private class NalUnit(val type: Int, val bytes: ByteArray)

    /** The Annex-B stream cut into access units: each slice with the parameter sets and SEI before it. */
    private fun accessUnits(stream: ByteArray): List<List<NalUnit>> {
        val starts = (0 until stream.size - 3).filter {
            stream[it].toInt() == 0 && stream[it + 1].toInt() == 0 && stream[it + 2].toInt() == 1
        }
        val units = starts.mapIndexed { i, start ->
            var end = starts.getOrElse(i + 1) { stream.size }
            if (end < stream.size && stream[end - 1].toInt() == 0) end--
            NalUnit(stream[start + 3].toInt() and 0x1F, stream.copyOfRange(start + 3, end))
        }
        val frames = mutableListOf<List<NalUnit>>()
        var pending = mutableListOf<NalUnit>()
        for (unit in units) {
            pending += unit
            if (unit.type == 1 || unit.type == 5) {
                frames += pending
                pending = mutableListOf()
            }
        }
        return frames
    }

    private fun message(command: Int, messageId: Int, code: Int, body: ByteArray, payloadOffset: Int = 0): ByteArray =
        ByteBuffer.allocate(24 + body.size).order(ByteOrder.LITTLE_ENDIAN).put(BC_MAGIC).putInt(command).putInt(body.size)
            .putInt(messageId).putShort(code.toShort()).putShort(0x6414.toShort()).putInt(payloadOffset).put(body).array()

    /** The Baichuan XML cipher: each byte XORed with the key table entry and the channel byte. */
    private fun crypt(input: ByteArray, channel: Int) =
        ByteArray(input.size) { (input[it].toInt() xor BC_XML_KEY[(channel + it) % BC_XML_KEY.size] xor channel).toByte() }

    private fun aes(input: ByteArray, key: ByteArray, mode: Int): ByteArray =
        Cipher.getInstance("AES/CFB/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec("0123456789abcdef".toByteArray()))
            doFinal(input)
        }

    /** The 31 first characters of the uppercase hex MD5, as the login's digests are made. */
    private fun md5(value: String) =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02X".format(it) }.take(31)

    private fun nonce() = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun tag(xml: String, name: String) = Regex("<$name>\\s*([^<]*)</$name>").find(xml)?.groupValues?.get(1)?.trim()

    /** The P2P packet: magic, length, marker 1, transmission id, CRC, then the payload XORed word by word. */
    private fun sendP2p(socket: DatagramSocket, to: SocketAddress, xml: String) {
        println("Reolink stand-in reply: $xml")
        val id = random.nextInt(Int.MAX_VALUE - 1) + 1
        val payload = transform(xml.toByteArray(), id)
        var crc = 0
        payload.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1 }
        }
        val packet = ByteBuffer.allocate(20 + payload.size).order(ByteOrder.LITTLE_ENDIAN).put(P2P_MAGIC)
            .putInt(payload.size).putInt(1).putInt(id).putInt(crc).put(payload).array()
        socket.send(DatagramPacket(packet, packet.size, to))
    }

    private fun decodeP2p(packet: ByteArray): String? {
        if (packet.size < 20 || !packet.copyOfRange(0, 4).contentEquals(P2P_MAGIC)) return null
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val length = header.getInt(4)
        if (length <= 0 || length > packet.size - 20) return null
        return String(transform(packet.copyOfRange(20, 20 + length), header.getInt(12)), Charsets.UTF_8)
    }

    /** XOR of each little-endian word with the key word plus the transmission id; its own inverse. */
    private fun transform(input: ByteArray, id: Int): ByteArray {
        val words = ByteBuffer.wrap(input.copyOf((input.size + 3) / 4 * 4)).order(ByteOrder.LITTLE_ENDIAN)
        val out = ByteBuffer.allocate(words.capacity()).order(ByteOrder.LITTLE_ENDIAN)
        var index = 0
        while (words.hasRemaining()) out.putInt(words.int xor (KEY_WORDS[index++ and 7] + id))
        return out.array().copyOf(input.size)
    }

    private companion object {
        const val WIDTH = 160
        const val HEIGHT = 90
        val KEY_WORDS = IntArray(8)
        val BC_XML_KEY = IntArray(8)
        val P2P_MAGIC = byteArrayOf(0x3A, 0xCF.toByte(), 0x87.toByte(), 0x2A)
        val DATA_MAGIC = byteArrayOf(0x10, 0xCF.toByte(), 0x87.toByte(), 0x2A)
        val ACK_MAGIC = byteArrayOf(0x20, 0xCF.toByte(), 0x87.toByte(), 0x2A)
        val BC_MAGIC = byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0xBC.toByte(), 0x0A)
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}

/** Runs the stand-in as a process, e.g. `bind=10.213.0.4 uid=95270000STANDIN1 password=secret name=Driveway`. */
fun main(args: Array<String>) {
    val settings = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val standIn = ReolinkStandIn(
        bindAddress = settings["bind"] ?: "127.0.0.1",
        dispatcherPort = settings["dispatcher"]?.toInt() ?: 9999,
        registrationPort = settings["registration"]?.toInt() ?: 9998,
        devicePort = settings["device"]?.toInt() ?: 9997,
        uid = settings["uid"] ?: "95270000STANDIN1",
        user = settings["user"] ?: "admin",
        password = settings["password"] ?: "secret",
        name = settings["name"] ?: "Driveway",
        notReady = settings["notready"]?.toInt() ?: 0,
    ).start()
    println("Reolink stand-in ${standIn.uid} (${standIn.name}) on ${standIn.bindAddress}: dispatcher ${standIn.dispatcherPort}, " +
        "registration ${standIn.registrationPort}, device ${standIn.devicePort}")
    Thread.currentThread().join()
}
