package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A language chosen in Settings restarts the screen in it; the system default returns. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LanguageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    /** Waits a frame at a time until [text] is on the screen, for at most [maxMillis]. */
    private fun await(text: String, maxMillis: Long = 10_000) {
        var waited = 0L
        while (text !in driver.screenTexts()) {
            if (waited >= maxMillis) fail("$text not in ${driver.screenTexts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(48)
            waited += 48
        }
        driver.waitFrames(1_000)
    }

    /** From Settings' first row (grid, system, network, language) opens the language dialog. */
    private fun openLanguageDialog(option: String) {
        listOf("DOWN", "DOWN", "DOWN", "CENTER").forEach(driver::press)
        await(option)
    }

    @Test
    fun chosenLanguageRestartsTheScreenInItAndSystemDefaultReturns() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        await("IM Security Surveillance", 30_000)
        // Drawer: Home, then the row Apps, Files, Settings.
        listOf("LEFT", "DOWN", "RIGHT", "RIGHT", "CENTER").forEach(driver::press)
        await("Settings")
        // The options: system default (marked and focused), English, German, ...
        openLanguageDialog("German (Deutsch)")
        repeat(2) { driver.press("DOWN") }
        assertEquals("German (Deutsch)", driver.focusedTexts().last())
        driver.press("CENTER")
        await("Einstellungen")
        // The screen, its licence block and the drawer all restarted in German.
        assertFalse(listOf("Settings", "Trial (all features)", "Home").any { it in driver.screenTexts() })

        // German is marked now; two up is the system default.
        openLanguageDialog("✓  Deutsch")
        repeat(2) { driver.press("UP") }
        assertEquals("Systemstandard", driver.focusedTexts().last())
        driver.press("CENTER")
        await("Settings")
        assertEquals(null, AppLanguageManager.selectedLanguageTag(context))
    }
}
