/*
 * Checks the P2P discovery packet codec, UID normalisation and validation, and dispatcher reply
 * parsing in plain JUnit with no Android runtime. Each test calls ReolinkP2pPacketCodec or
 * ReolinkP2pDiscovery directly and asserts on the returned bytes, strings or parsed reply.
 */
package eu.dorretix.surveillancelauncher

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The P2P packet format, UID rules and dispatcher reply parsing that UID discovery rests on. */
class ReolinkP2pTest {

    @Test
    fun discoveryPacketRoundTrip() {
        val plain = "<P2P><C2M_Q><uid>ABCD1234</uid></C2M_Q></P2P>".toByteArray()
        // Any transmission id works here; it is read back unchanged as the fourth header word.
        val packet = ReolinkP2pPacketCodec.encodeDiscovery(plain, transmissionId = 0x1234567)

        // The header is read as consecutive little-endian 32-bit words: a fixed first word, the
        // plain payload length, a word expected to be 1, then the transmission id.
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0x2A87CF3A, header.int)
        assertEquals(plain.size, header.int)
        assertEquals(1, header.int)
        assertEquals(0x1234567, header.int)
        // The four words checked above take 16 bytes, yet the payload starts at byte 20, so the
        // header holds one more word that this test leaves unchecked.
        assertEquals(plain.size + 20, packet.size)
        // The transmission id is mixed into every word, so the payload never goes out as is.
        assertFalse(plain.contentEquals(packet.copyOfRange(20, packet.size)))
        assertArrayEquals(plain, ReolinkP2pPacketCodec.decodeDiscovery(packet, 0, packet.size))
        // Handing the decoder one byte less than the packet makes it return null rather than a
        // shortened payload.
        assertNull(ReolinkP2pPacketCodec.decodeDiscovery(packet, 0, packet.size - 1))
    }

    @Test
    fun uidIsNormalisedBeforeItIsChecked() {
        // Surrounding spaces are trimmed and letters upper-cased before the UID is validated.
        val uid = ReolinkP2pDiscovery.normalizeUid("  95270000abcd1234 ")
        assertEquals("95270000ABCD1234", uid)
        assertTrue(ReolinkP2pDiscovery.isValidUid(uid))
        // A seven-character UID is refused, and so is one holding a dash.
        assertFalse(ReolinkP2pDiscovery.isValidUid("ABC1234"))
        assertFalse(ReolinkP2pDiscovery.isValidUid("9527-0000ABCD"))
    }

    @Test
    fun dispatcherReplyGivesEndpointsAndDefaultMtu() {
        val reply = "<P2P><M2C_Q_R><reg><ip>127.0.0.2</ip><port>58200</port></reg>" +
            "<relay><ip>127.0.0.3</ip><port>0</port></relay><t><ip>127.0.0.4</ip><port>9996</port></t>" +
            "<rsp>0</rsp></M2C_Q_R></P2P>"
        // The loopback address is a second argument; the endpoints in the result carry the ip
        // values from the reply text.
        val parsed = ReolinkP2pDiscovery.parseDispatcherResponse(reply, InetAddress.getLoopbackAddress())!!

        assertEquals(0, parsed.responseCode)
        assertEquals(ReolinkP2pEndpoint("127.0.0.2", 58200), parsed.registration)
        // A relay without a usable port counts as absent.
        assertNull(parsed.relay)
        assertEquals(ReolinkP2pEndpoint("127.0.0.4", 9996), parsed.telemetry)
        // The reply has no mtu element, so the parser supplies 1350.
        assertEquals(1350, parsed.mtu)
        // A bare rsp element without the P2P and M2C_Q_R wrapper gives null, not a result with
        // code 0.
        assertNull(ReolinkP2pDiscovery.parseDispatcherResponse("<rsp>0</rsp>", InetAddress.getLoopbackAddress()))
    }
}
