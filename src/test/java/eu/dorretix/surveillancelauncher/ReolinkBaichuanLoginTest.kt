package eu.dorretix.surveillancelauncher

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Baichuan login digests, checked by a camera on a loopback socket. */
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
}
