package eu.dorretix.surveillancelauncher

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Through MainActivity inside the run's own test network: the Reolink stand-in
 * (startReolinkStandIn) is found by its UID through the dispatcher names, logged in to, named and
 * played, on the add dialog's preview and on the home tile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", application = LiveViewApplication::class, shadows = [DisplaySurfaceView::class])
class ReolinkUidTest {
    companion object {
        private lateinit var device: Process

        @BeforeClass
        @JvmStatic
        fun startDevice() {
            device = startReolinkStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stopDevice() = device.destroy()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()

    @Before
    fun bind() {
        bindRealServices(true)
        installVideoDecoder()
    }

    @After
    fun stop() {
        driver.close()
        bindRealServices(false)
    }

    private fun text(id: Int) = context.getString(id)

    private fun press(vararg keys: String) = keys.forEach(driver::press)


    private fun await(condition: (List<String>) -> Boolean) = driver.awaitTexts(maxMillis = 40_000, condition = condition)

    private fun stored() = SurveillancePreferences.readConnectedCameras(context)

    /** Settings with no camera stored: Add camera, Reolink UID. */
    private fun openUidDialog() {
        driver.bootPastLauncherPrompt(maxMillis = 40_000)
        press("RIGHT", "CENTER", "DOWN", "DOWN", "CENTER")
        await { text(R.string.camera_reolink_uid_dialog_title) in it }
    }

    @Test
    fun cameraAddedByUidIsStoredWithTheDeviceNameAndPlaysOnItsTile() {
        openUidDialog()
        driver.type(REOLINK_UID)
        press("DOWN")
        driver.type("admin")
        press("DOWN")
        driver.type("secret")
        press("DOWN", "DOWN", "CENTER")
        assertTrue("${driver.screenTexts()}", driver.waitUntil(40_000) { stored().isNotEmpty() })
        val camera = stored().single()
        assertEquals(listOf("Driveway", CameraConnectionType.REOLINK_UID, REOLINK_UID), listOf(camera.name, camera.connectionType, camera.reolinkUid))
        // Home: the tile plays it through the media service's Reolink session, whose first decoded
        // frame marks the substream available.
        press("BACK")
        assertTrue("${driver.screenTexts()}", driver.waitUntil(40_000) { stored().single().subStreamAvailable })
    }

    @Test
    fun wrongPasswordUnknownUidAndMalformedUidGiveTheirMessages() {
        openUidDialog()
        driver.type(REOLINK_UID)
        press("DOWN")
        driver.type("admin")
        press("DOWN")
        driver.type("wrong")
        press("DOWN", "DOWN", "CENTER")
        await { text(R.string.camera_reolink_error_credentials) in it }
        // Change input (below Retry) brings the form back with the focus on the UID: another UID.
        press("DOWN", "DOWN", "CENTER", "MOVE_END", "DEL", "2", "DOWN", "DOWN", "DOWN", "DOWN", "CENTER")
        await { text(R.string.camera_reolink_error_not_found) in it }
        press("DOWN", "DOWN", "CENTER", "MOVE_END")
        repeat(10) { press("DEL") }
        press("DOWN", "DOWN", "DOWN", "DOWN", "CENTER")
        await { text(R.string.camera_reolink_error_invalid_uid) in it }
        assertTrue(stored().isEmpty())
    }
}
