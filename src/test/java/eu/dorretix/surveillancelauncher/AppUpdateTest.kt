package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Job 25: the update check from startup and from System info, its dialogs, a skipped version, and
 * the download over https from the stand-in with its steps and the verification's verdict. With no
 * camera stored the startup lands on Settings; the installed version is 1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppUpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private var driver = AppDriver()

    /** Every text shown while [await] waited. */
    private val seen = mutableSetOf<String>()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Presses [keys], waits a frame at a time until [condition] holds, then for the page's transition. */
    private fun await(vararg keys: String, condition: (List<String>) -> Boolean) {
        keys.forEach(driver::press)
        var waited = 0L
        while (!condition(driver.screenTexts().also(seen::addAll))) {
            if (waited >= 30_000) fail("screen: ${driver.screenTexts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(16)
            waited += 16
        }
        driver.waitFrames(1_500)
    }

    /** Starts the app again on the stored state and waits for Settings. */
    private fun restart() {
        driver.close()
        driver = AppDriver()
        driver.boot().layOutEveryFrame()
        await { text(R.string.settings_primary_title) in it && text(R.string.drawer_brand_full) in it }
    }

    /** Settings' left column: System info is 7 rows below the grid selection; its button checks. */
    private fun checkFromSystemInfo(shows: String) {
        await(*Array(7) { "DOWN" }, "CENTER") { text(R.string.system_info_section_device) in it }
        assertEquals(listOf(text(R.string.settings_check_for_updates)), driver.focusedTexts())
        await("CENTER") { shows in it }
    }

    @Test
    fun updateIsOfferedSkippedDownloadedOverHttpsAndItsVerificationReported() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        restart()
        // "no file": the app is up to date.
        checkFromSystemInfo(shows = text(R.string.app_update_up_to_date_title))
        await("CENTER") { text(R.string.app_update_up_to_date_title) !in it }

        // Version 2 is offered at startup; skipping it there is remembered for that version.
        server.offerUpdate(2, ByteArray(400_000) { (it % 251).toByte() })
        restart()
        await { text(R.string.app_update_available_message, 2) in it && text(R.string.app_update_skip) in it }
        await("LEFT", "CENTER") { text(R.string.app_update_available_title) !in it }
        restart()
        driver.waitFrames(2_000)
        assertFalse(text(R.string.app_update_available_title) in driver.screenTexts())

        // Asked for in System info it is offered again, to install now or later.
        checkFromSystemInfo(shows = text(R.string.app_update_later))
        // Install (focused): the download shows its steps and progress, seen frame by frame; the
        // file is no app package.
        val choreographer = android.view.Choreographer.getInstance()
        choreographer.postFrameCallback(object : android.view.Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                seen += driver.screenTexts()
                if (text(R.string.app_update_error_invalid_apk) !in seen) choreographer.postFrameCallback(this)
            }
        })
        await("CENTER") { text(R.string.app_update_error_invalid_apk) in it }
        val steps = listOf(R.string.app_update_progress_title, R.string.app_update_step_downloading, R.string.app_update_step_verifying)
        assertTrue(seen.toString(), steps.all { text(it) in seen } && seen.any { it.matches(Regex("[1-9][0-9]?%")) })

        // A later version is offered at startup again.
        server.offerUpdate(3, ByteArray(1))
        restart()
        await { text(R.string.app_update_available_message, 3) in it }
    }
}
