package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The start runs the startup checks with their progress, then the main phase. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartupTest {
    private val context = RuntimeEnvironment.getApplication()
    private var server: VendorServerStandIn? = null
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server?.stop()
    }

    /** Boots the app and returns every text seen until the startup screen has gone. */
    private fun startAndCollectTexts(): List<String> {
        val seen = mutableListOf<String>()
        // The two possible final progress lines, each at 100%: startup_complete for a full start,
        // startup_complete_limited for a limited one.
        val ready = context.getString(R.string.startup_progress_format, context.getString(R.string.startup_complete), 100)
        val limited = context.getString(R.string.startup_progress_format, context.getString(R.string.startup_complete_limited), 100)
        driver.boot()
        // Holds only once a final line has been seen and no final line is on screen any more,
        // which means the startup screen has gone.
        val finished = driver.waitUntil(30_000) {
            val texts = driver.screenTexts()
            // Adds only texts not seen before, so the list keeps the order in which texts first
            // appeared, without duplicates.
            seen += texts.filter { it !in seen }
            (ready in seen || limited in seen) && texts.none { it == ready || it == limited }
        }
        assertTrue("startup did not finish; seen: $seen", finished)
        return seen
    }

    @Test
    fun startupShowsProgressAsksTheServerAndKeepsTheTrial() {
        server = VendorServerStandIn().start()
        val seen = startAndCollectTexts()

        // Takes the number inside "(N%)" from each text; for example "(40%)" gives 40. Texts
        // without that pattern are skipped.
        val percents = seen.mapNotNull { Regex("\\((\\d+)%\\)").find(it)?.groupValues?.get(1)?.toInt() }
        // Needs at least three percentages in ascending order of first appearance, ending at 100;
        // a value that drops back would break the sort check.
        assertTrue("progress seen: $percents", percents.size >= 3 && percents == percents.sorted() && percents.last() == 100)
        assertTrue(context.getString(R.string.startup_limited_mode) !in seen)
        val actions = server!!.receivedForms.map { it["action"] }
        assertTrue("actions: $actions", "check_update" in actions && "check_lizenz" in actions)
        // The stand-in refuses the licence: the trial stays in force.
        assertEquals(LicenseMode.TRIAL_ACTIVE, LicenseManager.current(context).mode)
    }

    @Test
    fun startupWithoutServerEndsWithTheServerWarning() {
        val seen = startAndCollectTexts()

        assertTrue(context.getString(R.string.startup_limited_mode) in seen)
        // Gives the server warning 500 ms to appear after the startup screen has gone.
        driver.waitFor(500)
        assertTrue(context.getString(R.string.server_error_unreachable) in driver.screenTexts())
        assertEquals(LicenseMode.TRIAL_ACTIVE, LicenseManager.current(context).mode)
    }
}
