package eu.dorretix.surveillancelauncher

import android.content.Context
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/** Every destination is reached with the remote, and Back leads where it should. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DestinationWalkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @get:Rule
    val storage = TemporaryFolder()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    /** Two cameras and one group stored, the launcher question answered: startup lands on HOME. */
    private fun boot() {
        (1..2).forEach {
            SurveillancePreferences.addConnectedCamera(
                context,
                ConnectedCamera(id = "c$it", name = "Cam $it", mainStreamUrl = "rtsp://127.0.0.1:${it + 1}/live", showNameInViews = true),
            )
        }
        CameraGroupRepository.createGroup(context, "Yard")
        SurveillancePreferences.markLauncherPromptHandled(context)
        // The device's shared storage, which the file manager lists.
        ShadowEnvironment.addExternalDir(storage.root.path)
        driver.boot()
        expect("start") { HOME_TILE in it }
    }

    /**
     * Presses [keys], waits until the screen's texts pass [shows], then for the transition's end;
     * frames are drawn between the steps, as on a display.
     */
    private fun expect(label: String, vararg keys: String, shows: (List<String>) -> Boolean) {
        keys.forEach { driver.pressKey(it); driver.drawFrame() }
        assertTrue("$label: ${driver.screenTexts()}", driver.waitUntil(20_000) { driver.drawFrame(); shows(driver.screenTexts()) })
        driver.waitFor(1_000)
        driver.drawFrame()
    }

    private fun has(id: Int): (List<String>) -> Boolean = { context.getString(id) in it }

    @Test
    fun drawerAndSettingsReachEveryDestinationAndBackReturns() {
        boot()
        // A tile opens full screen, outside the drawer; Back returns to the grid.
        val brand = context.getString(R.string.drawer_brand_full)
        expect("fullscreen", "CENTER") { brand !in it && HOME_TILE in it }
        expect("home-from-fullscreen", "BACK") { brand in it && HOME_TILE in it }
        // The drawer: Home, the group, then the row Apps, Files, Settings, with Legal below it.
        expect("apps", "LEFT", "DOWN", "DOWN", "CENTER", shows = has(R.string.apps_screen_title))
        expect("files", "LEFT", "DOWN", "DOWN", "RIGHT", "CENTER", shows = has(R.string.file_manager_title))
        expect("legal", "LEFT", "DOWN", "DOWN", "DOWN", "CENTER", shows = has(R.string.legal_imprint_title))
        expect("group", "LEFT", "DOWN", "CENTER") { HOME_TILE !in it && has(R.string.camera_not_selected)(it) }
        expect("home", "LEFT", "CENTER") { HOME_TILE in it }
        val settings = has(R.string.settings_primary_title)
        expect("settings", "LEFT", "DOWN", "DOWN", "RIGHT", "RIGHT", "CENTER", shows = settings)
        // Settings' left column: grid selection first, system info 7 rows down, then Buy, Legal.
        expect("grid", "CENTER", shows = has(R.string.grid_selection_title))
        expect("settings-after-grid", "BACK", shows = settings)
        expect("system-info", *Array(7) { "DOWN" }, "CENTER", shows = has(R.string.system_info_section_device))
        // From now on Settings opens with the focus on the system info row.
        expect("settings-after-info", "BACK", shows = settings)
        expect("purchase", "DOWN", "CENTER", shows = has(R.string.license_check_button))
        expect("settings-after-purchase", "BACK", shows = settings)
        expect("settings-legal", "DOWN", "DOWN", "CENTER", shows = has(R.string.legal_imprint_title))
        expect("settings-after-legal", "BACK", shows = settings)
        expect("home-from-settings", "BACK") { HOME_TILE in it }
    }

    @Test
    fun expiredTrialOffersBuyInTheDrawer() {
        val sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
        context.getSharedPreferences("license_state", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_timestamp", sixDaysAgo).putLong("last_observed_timestamp", sixDaysAgo).commit()
        // The restricted-mode notice was confirmed at an earlier start.
        SurveillancePreferences.markRestrictedModeNoticeConfirmed(context)
        boot()
        // Buy follows the groups.
        expect("buy", "LEFT", "DOWN", "DOWN", shows = has(R.string.drawer_purchase_action))
        expect("purchase", "CENTER", shows = has(R.string.license_check_button))
    }

    private companion object {
        const val HOME_TILE = "1. Cam 1"
    }
}
