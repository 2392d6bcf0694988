package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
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
 * A group opened from the drawer shows its own grid; the remote puts a camera on a tile,
 * clears one, adds and deletes pages, and all of it is read back after a restart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CameraGroupScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Presses [keys], then waits until the screen's texts pass [shows]. */
    private fun expect(label: String, vararg keys: String, shows: (List<String>) -> Boolean) {
        keys.forEach(driver::press)
        assertTrue("$label: ${driver.screenTexts()}", driver.waitUntil(20_000) { shows(driver.screenTexts()) })
    }

    private fun emptyTiles(texts: List<String>) = texts.count { it == text(R.string.camera_not_selected) }

    private fun storedPages() = CameraGroupRepository.readGroups(context).single().pages

    @Test
    fun groupGridIsEditedWithTheRemoteAndKeptAfterRestart() {
        (1..2).forEach {
            // Without a stream URL a tile starts no player.
            val camera = ConnectedCamera(id = "c$it", name = "Cam $it", ipAddress = "127.0.0.1", port = 8553 + it, showNameInViews = true)
            SurveillancePreferences.addConnectedCamera(context, camera)
        }
        val yard = CameraGroupRepository.createGroup(context, "Yard")
        CameraGroupRepository.saveGroup(context, yard.assign(0, 0, "c1"))
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        expect("home") { text(R.string.drawer_brand_full) in it && "2. Cam 2" in it }
        driver.waitFrames(1_000)

        // The group's own grid: Cam 1 on its first tile, three empty tiles, Cam 2 not shown.
        expect("group", "LEFT", "DOWN", "CENTER") { "1. Cam 1" in it && "2. Cam 2" !in it && emptyTiles(it) == 3 }
        // Down on the empty second tile reaches its assign button, which offers the cameras.
        expect("assign", "RIGHT", "DOWN", "CENTER") { text(R.string.tile_assign_title) in it }
        expect("assigned", "DOWN", "CENTER") { "2. Cam 2" in it && emptyTiles(it) == 2 }
        assertEquals(listOf(listOf("c1", "c2", "", "")), storedPages())
        // Down then Right on Cam 1's tile reaches its remove button; the dialog asks first.
        expect("clear", "LEFT", "DOWN", "RIGHT", "CENTER") { text(R.string.tile_remove_message, "Cam 1") in it }
        expect("cleared", "RIGHT", "CENTER") { "1. Cam 1" !in it && emptyTiles(it) == 3 }
        assertEquals(listOf(listOf("", "c2", "", "")), storedPages())

        // Down through the tiles and their buttons to the status bar's Add page, twice.
        expect("add", "DOWN", "DOWN", "DOWN", "DOWN", "CENTER", "CENTER") { text(R.string.page_indicator, 3, 3) in it }
        expect("delete", "RIGHT", "CENTER") { text(R.string.page_delete_message) in it }
        expect("deleted", "RIGHT", "CENTER") { text(R.string.page_indicator, 2, 2) in it && emptyTiles(it) == 4 }
        assertEquals(2, storedPages().size)

        // After a restart the remembered group opens on what was stored.
        driver.close()
        driver.boot().layOutEveryFrame()
        expect("restart") { text(R.string.page_indicator, 1, 2) in it && "2. Cam 2" in it && emptyTiles(it) == 3 }
    }
}
