package eu.dorretix.surveillancelauncher

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Settings lists the stored cameras with their status; edit, show name, move, delete and
 * delete all are stored at once and shown at once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsCamerasTest {
    private val context = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()

    /** A camera whose streams answer every RTSP request with a video description. */
    private val camera = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    val reader = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
                    while (true) {
                        val request = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                        if (request.isEmpty()) break
                        val cSeq = request.first { it.startsWith("CSeq:") }.substringAfter(':').trim()
                        val sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\n"
                        socket.getOutputStream().write(
                            "RTSP/1.0 200 OK\r\nCSeq: $cSeq\r\nContent-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp"
                                .toByteArray(Charsets.US_ASCII),
                        )
                    }
                }
            }
        }
    }

    @After
    fun stop() {
        driver.close()
        camera.close()
    }

    /** Presses [keys], then waits a frame at a time until [text] is on the screen. */
    private fun await(text: String, vararg keys: String) {
        driver.awaitTexts(*keys) { text in it }
        driver.waitFrames(500)
    }

    private fun stored() = SurveillancePreferences.readConnectedCameras(context)

    @Test
    fun camerasAreEditedMovedAndDeletedInSettings() {
        val stream = "rtsp://127.0.0.1:${camera.localPort}"
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("gate", "Gate", mainStreamUrl = "$stream/main", subStreamUrl = "$stream/sub"))
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("yard", "Yard", mainStreamUrl = "rtsp://127.0.0.1:1/main"))
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        await(context.getString(R.string.drawer_brand_full))
        // Drawer: Home, then the row Apps, Files, Settings. Each camera's check gives its status.
        await(context.getString(R.string.settings_primary_title), "LEFT", "DOWN", "RIGHT", "RIGHT", "CENTER")
        await(context.getString(R.string.camera_status_online))
        await(context.getString(R.string.camera_status_offline))

        // Gate's edit: the name above the login, the main stream preferred; saved once its streams answer.
        await(context.getString(R.string.camera_credentials_dialog_title), "RIGHT", "DOWN", "CENTER")
        listOf("UP", "MOVE_END", "SPACE", "2", "DOWN", "DOWN", "DOWN", "CENTER", "DOWN", "RIGHT", "CENTER").forEach(driver::press)
        await("1. Gate 2")
        assertEquals(listOf("Gate 2" to true), stored().take(1).map { it.name to it.preferMainStream })

        // Show name, then move Gate 2 behind Yard.
        val showName = context.getString(R.string.camera_show_name_in_views)
        await("✓  $showName", "RIGHT", "RIGHT", "RIGHT", "CENTER")
        await("2. Gate 2", "LEFT", "CENTER", "UP", "CENTER", "DOWN", "RIGHT", "CENTER")
        assertEquals(listOf("Yard" to false, "Gate 2" to true), stored().map { it.name to it.showNameInViews })

        // Delete Gate 2, whose row keeps the focus after the move.
        await(context.getString(R.string.camera_delete_dialog_title), "LEFT", "CENTER")
        driver.press("RIGHT")
        driver.press("CENTER")
        driver.waitFrames(500)
        assertEquals(listOf("1. Yard"), driver.screenTexts().filter { it.startsWith("1. ") || it.startsWith("2. ") })
        assertEquals(listOf("Yard"), stored().map { it.name })
        // The focus went to Add camera; Delete all is two to its right.
        assertEquals(listOf(context.getString(R.string.camera_add_action)), driver.focusedTexts())
        await(context.getString(R.string.camera_delete_all_dialog_title), "RIGHT", "RIGHT", "CENTER")
        await(context.getString(R.string.camera_list_empty), "RIGHT", "CENTER")
        assertEquals(emptyList<ConnectedCamera>(), stored())
    }
}
