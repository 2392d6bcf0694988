package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.CameraStandIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Through MainActivity, against the stand-in camera (admin/secret, Digest,
 * /stream1 and /stream2): a camera added by hand, and the check of the stored cameras' streams.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CameraSetupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val camera = CameraStandIn(password = "secret").start()
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        camera.stop()
    }

    private fun text(id: Int) = context.getString(id)

    private fun press(vararg keys: String) = keys.forEach(driver::press)

    private fun await(condition: (List<String>) -> Boolean) = driver.awaitTexts(maxMillis = 20_000, condition = condition)

    @Test
    fun cameraAddedByHandIsCheckedOnTheCameraAndStoredWithItsStreams() {
        // With no camera stored the start ends on Settings; Add camera, Manual setup, then the IP field.
        driver.bootPastLauncherPrompt(maxMillis = 20_000)
        press("RIGHT", "CENTER", "CENTER", "DOWN")
        driver.type("127.0.0.1")
        press("DOWN", "MOVE_END", "DEL", "DEL", "DEL")
        driver.type("${camera.rtspPort}")
        // The third model profile: Generic, RTSP stream 1 / stream 2.
        press("DOWN", "CENTER", "DOWN", "DOWN", "CENTER", "DOWN")
        driver.type("admin")
        press("DOWN")
        driver.type("wrong")
        press("DOWN", "RIGHT", "CENTER")
        await { text(R.string.camera_problem_invalid_credentials) in it }
        assertTrue(SurveillancePreferences.readConnectedCameras(context).isEmpty())

        // The focus is back on the IP field; down to the password.
        press("DOWN", "DOWN", "DOWN", "DOWN", "MOVE_END", "DEL", "DEL", "DEL", "DEL", "DEL")
        driver.type("secret")
        press("DOWN", "RIGHT", "CENTER")
        assertTrue(driver.waitUntil { SurveillancePreferences.readConnectedCameras(context).isNotEmpty() })
        val stored = SurveillancePreferences.readConnectedCameras(context).single()
        val address = "rtsp://admin:secret@127.0.0.1:${camera.rtspPort}"
        assertEquals(
            listOf("127.0.0.1", camera.rtspPort, "admin", "$address/stream1", "$address/stream2", true, true),
            listOf(stored.ipAddress, stored.port, stored.username, stored.mainStreamUrl, stored.subStreamUrl, stored.mainStreamAvailable, stored.subStreamAvailable),
        )
        press("BACK")
        await { text(R.string.camera_status_online) in it }
    }

    @Test
    fun storedCamerasShowTheirStreamsAndTheProblemOfOne() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val streams = "rtsp://127.0.0.1:${camera.rtspPort}"
        listOf(
            // Only its ONVIF service is known: the check asks it for the stream addresses.
            ConnectedCamera("door", "Door", ipAddress = "127.0.0.1", username = "admin", password = "secret", supportsOnvif = true,
                onvifServiceUrl = "http://127.0.0.1:${camera.httpPort}/onvif/device_service"),
            ConnectedCamera("yard", "Yard", ipAddress = "127.0.0.1", port = camera.rtspPort, mainStreamUrl = "$streams/stream1", subStreamUrl = "$streams/stream9", username = "admin", password = "secret"),
            ConnectedCamera("gate", "Gate", ipAddress = "127.0.0.1", port = closedPort, mainStreamUrl = "rtsp://127.0.0.1:$closedPort/stream1", subStreamUrl = "rtsp://127.0.0.1:$closedPort/stream2"),
        ).forEach { SurveillancePreferences.addConnectedCamera(context, it) }
        driver.bootPastLauncherPrompt(maxMillis = 20_000)
        // Drawer: Home, then the row Apps, Files, Settings.
        press("LEFT", "DOWN", "RIGHT", "RIGHT", "CENTER")
        val statuses = listOf(R.string.camera_status_online, R.string.camera_status_partial, R.string.camera_status_offline).map(::text)
        await { texts -> texts.filter { it in statuses } == statuses }

        // Down to Gate's row of buttons, right to its last one, up to its status.
        press("RIGHT", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "RIGHT", "UP")
        assertEquals(listOf(text(R.string.camera_status_offline)), driver.focusedTexts())
        press("CENTER")
        await { text(R.string.camera_problem_dialog_title) in it }
        val title = text(R.string.camera_problem_dialog_title)
        val unavailable = text(R.string.camera_stream_status_unavailable)
        assertEquals(
            listOf(title, "Gate", "${text(R.string.camera_mainstream)}: $unavailable", "${text(R.string.camera_substream)}: $unavailable", text(R.string.camera_problem_unreachable)),
            driver.screenTexts().dropWhile { it != title }.take(5),
        )
    }
}
