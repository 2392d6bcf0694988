package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.toArgb
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The shell around the destinations, driven through MainActivity without the
 * vendor server; most start on storeDemoData (cameras Gate and Yard, groups Entrance and Outside,
 * two apps) with the launcher prompt answered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ShellTest {
    private val context = RuntimeEnvironment.getApplication()
    private var driver = AppDriver()

    @After
    fun stop() = driver.close()

    private fun text(id: Int) = context.getString(id)

    private fun texts() = driver.screenTexts()

    /** Waits a frame at a time until [condition] holds, for at most [maxMillis]. */
    private fun await(maxMillis: Long = 3_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited >= maxMillis) fail("screen: ${texts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(48)
            waited += 48
        }
    }

    /** Boots and waits until the main phase has shown its first destination. */
    private fun start(demo: Boolean = true, promptAnswered: Boolean = true) {
        if (demo) storeDemoData(context)
        if (promptAnswered) SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        awaitMainPhase()
    }

    private fun awaitMainPhase() {
        await(30_000) { text(R.string.drawer_brand_full) in texts() }
        driver.waitFrames(1_000)
    }

    /** Left opens the drawer on Home; [downs] steps down (Home, the groups, then Apps) and CENTER. */
    private fun openFromDrawer(downs: Int) {
        driver.press("LEFT")
        repeat(downs) { driver.press("DOWN") }
        driver.press("CENTER")
    }

    @Test
    fun drawerOpensOnlyAtTheLeftEdgeOnHomeAndClosesBackToThePage() {
        start()
        driver.press("RIGHT")
        val yard = driver.focusedTexts()
        driver.press("LEFT")
        val gate = driver.focusedTexts()
        assertTrue("$yard, $gate", "Yard" in yard && "Gate" in gate)

        driver.press("LEFT")
        assertEquals(listOf(text(R.string.drawer_home)), driver.focusedTexts())
        assertTrue(text(R.string.drawer_license_trial_full) in texts())
        driver.press("DOWN")
        driver.press("DOWN")
        assertEquals(listOf("Outside"), driver.focusedTexts())
        driver.press("RIGHT")
        await { driver.focusedTexts() == gate }
        // Opened again by Left, the drawer starts on Home again; Back closes it as well.
        driver.press("LEFT")
        assertEquals(listOf(text(R.string.drawer_home)), driver.focusedTexts())
        driver.press("BACK")
        await { driver.focusedTexts() == gate }
    }

    @Test
    fun appsScreenShowsUnderTheCoverWithItsListAlreadyLoaded() {
        driver = AppDriver(Files.createTempDirectory("shell").toFile())
        start()
        openFromDrawer(downs = 3)
        // The Apps screen appears while the cover still hides the top right corner, with its tiles.
        await { text(R.string.apps_screen_title) in texts() }
        val shot = BitmapFactory.decodeFile(driver.screenshot("apps")!!.path)
        val shown = texts()
        assertEquals(IMRed.toArgb(), shot.getPixel(shot.width - 4, 4))
        assertTrue(shown.toString(), "Media Player" in shown && "Weather" in shown)
        assertFalse(text(R.string.apps_screen_empty) in shown)
    }

    @Test
    fun centerOnAnAppTileStartsThatApp() {
        start()
        openFromDrawer(downs = 3)
        driver.waitFrames(1_000)
        // Tiles by label: this launcher, Media Player, Weather.
        driver.press("RIGHT")
        driver.press("RIGHT")
        assertTrue(driver.focusedTexts().toString(), "Weather" in driver.focusedTexts())
        driver.press("CENTER")
        val started = shadowOf(driver.activity).nextStartedActivity
        assertEquals(ComponentName("com.example.weather", "com.example.weather.Main"), started.component)
    }

    @Test
    fun everyHomeIntentReturnsToTheHomeGrid() {
        start()
        repeat(2) {
            openFromDrawer(downs = 3)
            await { text(R.string.apps_screen_title) in texts() }
            driver.press("HOME")
            await { text(R.string.apps_screen_title) !in texts() && "Gate" in driver.focusedTexts() }
            driver.waitFrames(1_000)
        }
    }

    @Test
    fun launcherPromptIsOfferedAfterStartupAndItsAnswerKept() {
        val title = text(R.string.launcher_prompt_title)
        start(demo = false, promptAnswered = false)
        await { title in texts() }
        driver.press("LEFT")
        driver.press("CENTER")
        assertFalse(title in texts())

        driver.close()
        driver = AppDriver()
        driver.boot().layOutEveryFrame()
        awaitMainPhase()
        driver.waitFrames(2_000)
        assertFalse(title in texts())
    }

    @Test
    fun failedServerCheckShowsItsMessageForTenSeconds() {
        val message = serverFailureMessage(context, ServerFailureReason.SERVER_UNREACHABLE)
        driver.boot().layOutEveryFrame()
        await(30_000) { message in texts() }
        // Its timer runs on the real clock.
        val shownAt = System.nanoTime()
        await(15_000) { message !in texts() }
        val seconds = (System.nanoTime() - shownAt) / 1e9
        assertTrue("$seconds s", seconds in 9.0..12.0)
    }

    @Test
    fun homeLaunchAfterAnUncleanExitRunsTheStartupWithTheNotice() {
        val notice = text(R.string.crash_recovery_title)
        markUncleanExit(context)
        driver.boot(homeIntent()).layOutEveryFrame()
        await(5_000) { notice in texts() }
        // The checks wait until the notice is confirmed.
        driver.waitFrames(3_000)
        assertTrue(texts().filter { it.endsWith("%)") }.all { it.endsWith("(0%)") })
        driver.press("DOWN")
        driver.press("CENTER")
        awaitMainPhase()

        // The flag holds for one start only.
        driver.close()
        driver = AppDriver()
        driver.boot(homeIntent()).layOutEveryFrame()
        awaitMainPhase()
        assertFalse(notice in texts())
    }
}
