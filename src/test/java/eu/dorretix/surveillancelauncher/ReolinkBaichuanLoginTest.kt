package eu.dorretix.surveillancelauncher

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import eu.dorretix.surveillancelauncher.stubs.ReolinkStandIn
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Baichuan login digests, checked by a camera on a loopback socket; the login's retries against
 * the Reolink stand-in; the in-order rule of the replies and their acknowledgements.
 */
@RunWith(RobolectricTestRunner::class)
class ReolinkBaichuanLoginTest {
    private val loopback = InetAddress.getLoopbackAddress()

    private fun md5Hex(value: String) =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02X".format(it) }

    @Test
    fun loginHashesUserAndPasswordWithTheNonce() = runBlocking {
        DatagramSocket(0, loopback).use { camera ->
            camera.soTimeout = 5_000
            val client = DatagramSocket(0, loopback).apply { soTimeout = 700 }
            val info = ReolinkP2pMappedInfo(
                localDeviceEndpoint = null,
                publicDeviceEndpoint = ReolinkP2pEndpoint(loopback.hostAddress!!, camera.localPort),
                relayEndpoint = null,
                sessionId = 1,
                clientId = 0x1234,
                deviceId = 0x5678,
                mtu = 1350,
                connectionNonce = "N0nce"
            )
            val mapped = ReolinkP2pMappedSession(client, info, InetSocketAddress(loopback, camera.localPort))
            val login = async(Dispatchers.IO) { ReolinkBaichuanLogin.login(mapped, " admin ", "secret") }

            val request = DatagramPacket(ByteArray(65_536), 65_536)
            camera.receive(request)
            // 20-byte datagram header, 24-byte message header; with the zeroed key table the
            // channel-0 body arrives as plain XML.
            val xml = String(request.data, 44, request.length - 44)
            assertTrue(xml.contains("<userName>${md5Hex("adminN0nce").take(31)}</userName>"))
            assertTrue(xml.contains("<password>${md5Hex("secretN0nce").take(31)}</password>"))

            val body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<body></body>\n".toByteArray()
            val reply = ByteBuffer.allocate(44 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(byteArrayOf(0x10, 0xCF.toByte(), 0x87.toByte(), 0x2A)).putInt(0x1234).putInt(0).putInt(0).putInt(24 + body.size)
                .put(byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0xBC.toByte(), 0x0A)).putInt(1).putInt(body.size).putInt(0)
                .putShort(200).putShort(0x6414).putInt(0).put(body).array()
            camera.send(DatagramPacket(reply, reply.size, request.socketAddress))

            val session = (login.await() as ReolinkBaichuanLoginResult.Success).session
            assertEquals(md5Hex("N0nce-secret").take(16), String(session.aesKey))
            session.close()
        }
    }

    @Test
    fun loginWaitsOutNotReadyAndRetriesTheTrimmedPasswordAfter401() = runBlocking {
        val camera = ReolinkStandIn(dispatcherPort = 0, notReady = 2).start()
        try {
            val registration = ReolinkP2pDispatcherInfo(ReolinkP2pEndpoint("127.0.0.1", camera.registrationPort), null, null, 1350, "127.0.0.1")
            suspend fun login(password: String): ReolinkBaichuanLoginResult {
                val mapped = (ReolinkP2pSessionNegotiator.registerAndMap(camera.uid, registration) as ReolinkP2pMapResult.Success).session
                return ReolinkBaichuanLogin.login(mapped, "admin", password)
            }
            // Answered 400 (not ready) twice: the third request, 1.5 s after the second, is checked.
            (login("secret") as ReolinkBaichuanLoginResult.Success).session.close()
            assertEquals(0, camera.notReady)
            // Edge whitespace: 401 for host ids 0 and 250, then the trimmed password passes and keys the session.
            val trimmed = (login(" secret ") as ReolinkBaichuanLoginResult.Success).session
            assertEquals(md5Hex("${trimmed.mappedSession.info.connectionNonce}-secret").take(16), String(trimmed.aesKey))
            trimmed.close()
            assertSame(ReolinkBaichuanLoginResult.InvalidCredentials, login("wrong"))
        } finally {
            camera.stop()
        }
    }

    @Test
    fun repliesAreTakenInOrderAndEachIsAcknowledged() = runBlocking {
        DatagramSocket(0, loopback).use { camera ->
            camera.soTimeout = 5_000
            val client = DatagramSocket(0, loopback).apply { soTimeout = 200 }
            val info = ReolinkP2pMappedInfo(null, ReolinkP2pEndpoint("127.0.0.1", camera.localPort), null, 1, 0x1234, 0x5678, 1350, "n")
            val key = "0123456789ABCDEF".toByteArray()
            val session = ReolinkBaichuanAuthenticatedSession(ReolinkP2pMappedSession(client, info, InetSocketAddress(loopback, camera.localPort)), key, 3)
            val name = async(Dispatchers.IO) { ReolinkBaichuanDeviceInfo.queryDeviceName(session) }
            val request = DatagramPacket(ByteArray(1_024), 1_024)
            camera.receive(request)
            assertEquals(3, ByteBuffer.wrap(request.data, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int)

            fun reply(name: String): ByteArray {
                val body = Cipher.getInstance("AES/CFB/NoPadding").run {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec("0123456789abcdef".toByteArray()))
                    doFinal("<body><DevInfo><name>$name</name></DevInfo></body>".toByteArray())
                }
                return ByteBuffer.allocate(24 + body.size).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0xBC.toByte(), 0x0A))
                    .putInt(80).putInt(body.size).putInt(0x1FA).putShort(200).putShort(0x6414).putInt(0).put(body).array()
            }
            fun send(sequence: Int, payload: ByteArray) {
                val datagram = ByteBuffer.allocate(20 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(byteArrayOf(0x10, 0xCF.toByte(), 0x87.toByte(), 0x2A)).putInt(0x1234).putInt(0x5678).putInt(sequence).putInt(payload.size).put(payload).array()
                camera.send(DatagramPacket(datagram, datagram.size, request.socketAddress))
            }
            fun ack(): Int {
                val packet = DatagramPacket(ByteArray(64), 64)
                camera.receive(packet)
                return ByteBuffer.wrap(packet.data, 16, 4).order(ByteOrder.LITTLE_ENDIAN).int
            }
            // The reply in two datagrams 10 and 11; between them one after a gap (12) and a repeat (10).
            val porch = reply("Porch")
            send(10, porch.copyOfRange(0, 30))
            assertEquals(10, ack())
            send(12, reply("Gap"))
            assertEquals(10, ack())
            send(10, porch.copyOfRange(0, 30))
            assertEquals(10, ack())
            send(11, porch.copyOfRange(30, porch.size))
            assertEquals(11, ack())
            assertEquals("Porch", name.await())
        }
    }
}
