package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.CameraStandIn
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Camera model templates, the RTSP Digest and Basic checks, ONVIF refusals and the grouping of ONVIF profiles into channels. */
@RunWith(RobolectricTestRunner::class)
class CameraValidationTest {
    private val validator = CameraStreamValidator()

    @Test
    fun profilesFromXmlExpandTheirPlaceholders() {
        val profile = CameraStreamProfileRepository(RuntimeEnvironment.getApplication()).load()
            .first { it.id == "generic-onvif-rtsp" }
        assertEquals(
            "rtsp://ad%20min:p%40ss%3A%C3%A9@127.0.0.1:8554/stream1",
            profile.mainStreamUrl("127.0.0.1", 8554, "ad min", "p@ss:é")
        )
        assertEquals("rtsp://127.0.0.1:554/stream2", profile.subStreamUrl("127.0.0.1", 554, "", "x"))
        val single = CameraStreamProfile("t", "A", "B", "rtsp://{IP}:{port}/?u={username}&p={password}", "")
        assertEquals("rtsp://127.0.0.1:1/?u=a%2Fb&p=%26", single.mainStreamUrl("127.0.0.1", 1, "a/b", "&"))
    }

    @Test
    fun digestLoginFindsTheVideoStreamOnlyWithTheRightPassword() = runBlocking {
        val server = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (!server.isClosed) runCatching { answerRtsp(server.accept()) } }
        val camera = ConnectedCamera(
            id = "c1",
            name = "Door",
            mainStreamUrl = "rtsp://127.0.0.1:${server.localPort}/live",
            username = "admin",
            password = "secret"
        )
        try {
            val good = validator.validate(camera)
            assertTrue(good.mainStreamAvailable)
            assertFalse(good.subStreamAvailable)
            assertEquals(CameraProblem.NONE, good.problem)
            val bad = validator.validate(camera.copy(password = "wrong"))
            assertFalse(bad.hasAnyStream)
            assertEquals(CameraProblem.INVALID_CREDENTIALS, bad.problem)
        } finally {
            server.close()
        }
    }

    @Test
    fun basicLoginMissingPasswordAndRefusedOnvifTokenGiveTheirResults() = runBlocking {
        val basic = CameraStandIn(password = "secret", authScheme = "Basic").start()
        val onvif = CameraStandIn(password = "secret").start()
        try {
            val streams = "rtsp://127.0.0.1:${basic.rtspPort}"
            val camera = ConnectedCamera("b", "Basic", mainStreamUrl = "$streams/stream1", subStreamUrl = "$streams/stream2", username = "admin", password = "secret")
            assertEquals(CameraProblem.NONE to true, validator.validate(camera).let { it.problem to it.isFullyAvailable })
            assertEquals(CameraProblem.AUTHENTICATION_REQUIRED, validator.validate(camera.copy(password = "")).problem)
            // The WS-Security digest is refused, and so is the HTTP Digest answer to the 401 that follows.
            val onvifOnly = ConnectedCamera("o", "Onvif", username = "admin", password = "wrong", onvifServiceUrl = "http://127.0.0.1:${onvif.httpPort}/onvif/device_service")
            assertEquals(CameraProblem.INVALID_CREDENTIALS, validator.validate(onvifOnly).problem)
        } finally {
            basic.stop()
            onvif.stop()
        }
    }

    @Test
    fun anIpSearchWhoseOnvifAnswersButWhoseStreamsAreLockedAsksForTheLogin() = runBlocking {
        // ONVIF on one of the search's ports of this machine's loopback (the run's own namespace).
        val camera = CameraStandIn(httpPort = 8899, password = "secret", openOnvif = true).start()
        try {
            val blank = validator.discoverAtIp("127.0.0.1", "", "")
            assertEquals(CameraProblem.AUTHENTICATION_REQUIRED to true, blank.problem to blank.authenticationRequired)
            assertEquals(CameraProblem.INVALID_CREDENTIALS, validator.discoverAtIp("127.0.0.1", "admin", "wrong").problem)
        } finally {
            camera.stop()
        }
    }

    @Test
    fun onvifProfilesGroupIntoChannels() {
        val streams = listOf("101", "102", "201").map { id ->
            val url = "rtsp://127.0.0.1/Streaming/Channels/$id"
            IpOnvifProfileStream(id, "Profile $id", 640, 360, url, validator.deriveIpChannelKey("", id, "", url))
        } + IpOnvifProfileStream("s", "", 0, 0, "rtsp://127.0.0.1/x", validator.deriveIpChannelKey("", "s", "V9", ""))
        val groups = validator.groupIpProfileStreams(streams)
        assertEquals(listOf("channel-1", "channel-2", "source-V9"), groups.map { it.key })
        assertEquals(listOf(2, 1, 1), groups.map { it.profiles.size })
    }

    @Test
    fun ipv4AddressCheck() {
        assertTrue(validator.isValidIpv4Address("127.0.0.1"))
        listOf("127.0.0", "127.0.0.256", "127.0.0.1:554", "127.0.0.a").forEach {
            assertFalse(it, validator.isValidIpv4Address(it))
        }
    }

    /** A camera on one connection: 401 with a Digest challenge until admin/secret answers it. */
    private fun answerRtsp(socket: java.net.Socket) = socket.use {
        val reader = it.getInputStream().bufferedReader(Charsets.US_ASCII)
        val out = it.getOutputStream()
        while (true) {
            val request = generateSequence { reader.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
            if (request.isEmpty()) return
            val cSeq = request.first { line -> line.startsWith("CSeq:") }.substringAfter(':').trim()
            val auth = request.firstOrNull { line -> line.startsWith("Authorization: Digest ") }.orEmpty()
            val fields = Regex("""(\w+)="?([^",]*)"?""").findAll(auth.substringAfter("Digest "))
                .associate { m -> m.groupValues[1] to m.groupValues[2] }
            val ha1 = md5("admin:cam:secret")
            val ha2 = md5("DESCRIBE:${fields["uri"]}")
            val expected = md5("$ha1:${fields["nonce"]}:${fields["nc"]}:${fields["cnonce"]}:${fields["qop"]}:$ha2")
            val reply = if (fields["nonce"] == "n1" && fields["response"] == expected) {
                val sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\n"
                "RTSP/1.0 200 OK\r\nCSeq: $cSeq\r\nContent-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp"
            } else {
                "RTSP/1.0 401 Unauthorized\r\nCSeq: $cSeq\r\nWWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\", qop=\"auth\"\r\n\r\n"
            }
            out.write(reply.toByteArray(Charsets.US_ASCII))
            out.flush()
        }
    }

    private fun md5(value: String) =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
