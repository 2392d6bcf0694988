package eu.dorretix.surveillancelauncher

import android.content.Context
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.util.concurrent.TimeUnit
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
 * From Settings the remote chooses the home layout and a group's layout and creates,
 * renames and deletes groups; restricted mode keeps to its layouts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class GridSelectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Presses [keys] (single letters type), then waits until the screen's texts pass [shows]. */
    private fun expect(label: String, vararg keys: String, shows: (List<String>) -> Boolean) {
        keys.forEach(driver::press)
        assertTrue("$label: ${driver.screenTexts()}", driver.waitUntil(20_000) { shows(driver.screenTexts()) })
    }

    private fun focusOn(label: String, vararg keys: String, focused: String) =
        expect(label, *keys) { focused in driver.focusedTexts() }

    private fun homeLayout() = SurveillancePreferences.readStartupSelection(context).gridLayout

    private fun groupNames() = CameraGroupRepository.readGroups(context).map { it.name }

    /** Two cameras and the group Yard; boots to HOME, then opens Settings' grid selection. */
    private fun openGridSelection(drawerDowns: Int) {
        (1..2).forEach {
            val camera = ConnectedCamera(id = "c$it", name = "Cam $it", ipAddress = "127.0.0.1", port = 8553 + it)
            SurveillancePreferences.addConnectedCamera(context, camera)
        }
        CameraGroupRepository.createGroup(context, "Yard")
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        expect("home") { text(R.string.drawer_brand_full) in it && text(R.string.page_indicator, 1, 1) in it }
        driver.waitFrames(1_000)
        // The drawer: Home, the group (and Buy), then the row Apps, Files, Settings.
        val keys = arrayOf("LEFT", *Array(drawerDowns) { "DOWN" }, "RIGHT", "RIGHT", "CENTER")
        expect("settings", *keys) { text(R.string.settings_primary_title) in it }
        driver.waitFrames(1_000)
        focusOn("grid", "CENTER", focused = text(R.string.grid_layout_format, 2, 2))
    }

    @Test
    fun layoutsAndGroupsAreChosenCreatedRenamedAndDeleted() {
        openGridSelection(drawerDowns = 2)
        focusOn("home-layout", "RIGHT", "CENTER", focused = text(R.string.grid_layout_selected))
        assertEquals(CameraGridLayout.SIX, homeLayout())
        // The dropdown left of Add picks Yard; the cards then set Yard's layout.
        focusOn("yard", "UP", "LEFT", "CENTER", "DOWN", "CENTER", focused = "Yard")
        focusOn("yard-layout", "DOWN", "CENTER", focused = text(R.string.grid_layout_selected))
        assertEquals(CameraGridLayout.ONE, CameraGroupRepository.readGroups(context).single().gridLayout)
        assertEquals(CameraGridLayout.SIX, homeLayout())

        // A new group: Save is below the name field; an empty and the reserved name are refused.
        expect("create", "UP", "RIGHT", "CENTER") { text(R.string.grid_group_create_title) in it }
        expect("empty", "DOWN", "RIGHT", "CENTER") { text(R.string.grid_group_name_empty) in it }
        expect("reserved", "UP", "H", "O", "M", "E", "DOWN", "RIGHT", "CENTER") { text(R.string.grid_group_name_duplicate) in it }
        expect("created", "UP", "DEL", "DEL", "DEL", "DEL", "P", "O", "R", "C", "H", "DOWN", "RIGHT", "CENTER") {
            text(R.string.grid_group_create_title) !in it
        }
        assertEquals(listOf("Yard", "porch"), groupNames())
        // Rename and delete stand right of Add while a group is chosen.
        expect("rename", "RIGHT", "CENTER") { text(R.string.grid_group_rename_title) in it && "porch" in it }
        // The cursor starts before the old name.
        expect("renamed", "MOVE_END", *Array(5) { "DEL" }, "D", "E", "C", "K", "DOWN", "RIGHT", "CENTER") {
            text(R.string.grid_group_rename_title) !in it
        }
        assertEquals(listOf("Yard", "deck"), groupNames())
        expect("delete", "RIGHT", "CENTER") { text(R.string.grid_group_delete_message, "deck") in it }
        focusOn("deleted", "RIGHT", "CENTER", focused = text(R.string.grid_group_add))
        assertEquals(listOf("Yard"), groupNames())

        // Home shows the chosen 2 x 3 grid: two cameras and four empty tiles.
        expect("back", "BACK") { text(R.string.settings_primary_title) in it }
        driver.waitFrames(1_000)
        expect("home", "BACK") { it.count { t -> t == text(R.string.camera_not_selected) } == 4 }
    }

    @Test
    fun restrictedModeOffersOnlyTheFreeLayoutsAndNoGroups() {
        val sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
        context.getSharedPreferences("license_state", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_timestamp", sixDaysAgo).putLong("last_observed_timestamp", sixDaysAgo).commit()
        SurveillancePreferences.markRestrictedModeNoticeConfirmed(context)
        SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.NINE)
        // Buy follows the group in the drawer.
        openGridSelection(drawerDowns = 3)
        // The startup set the stored 3 x 3 back to 2 x 2.
        assertEquals(CameraGridLayout.FOUR, homeLayout())
        assertTrue(text(R.string.grid_restricted_full_version_notice) in driver.screenTexts())
        // 2 x 3 takes no focus; 1 x 2 may be chosen.
        focusOn("no-2x3", "RIGHT", focused = text(R.string.grid_layout_format, 2, 2))
        focusOn("1x2", "LEFT", "CENTER", focused = text(R.string.grid_layout_selected))
        assertEquals(CameraGridLayout.TWO, homeLayout())
        // Add group takes no focus, and the group in the dropdown cannot be chosen.
        focusOn("no-add", "UP", "RIGHT", focused = text(R.string.grid_group_dropdown_description))
        focusOn("no-group", "CENTER", "DOWN", "CENTER", focused = text(R.string.drawer_home))
    }
}
