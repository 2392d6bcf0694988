package eu.dorretix.surveillancelauncher

import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (see README): boots MainActivity under Robolectric with the
 * stand-ins running, presses the keys of -Dkeys (comma-separated: UP, DOWN, LEFT, RIGHT, CENTER,
 * BACK, HOME, digits, WAIT) and writes a screenshot after each step into target/screenshots.
 * -Dserver=off starts without the vendor-server stand-in; -Dqualifiers sets the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let {
            RuntimeEnvironment.setQualifiers(it)
        }
        val server = if (System.getProperty("server") == "off") null else VendorServerStandIn().start()
        try {
            val driver = AppDriver(File(System.getProperty("screenshots", "target/screenshots")))
            driver.boot()
            driver.screenshot("boot")
            // The startup phase: splash, then the checks with their progress.
            repeat(20) {
                driver.waitFor(400)
                driver.screenshot("startup")
                println("screen: " + driver.screenTexts())
            }
            val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            for (key in keys) {
                driver.pressKey(key)
                driver.screenshot(key.lowercase())
                println("screen after $key: " + driver.screenTexts())
            }
            println("Screenshots in ${File(System.getProperty("screenshots", "target/screenshots")).absolutePath}")
        } finally {
            server?.stop()
        }
    }
}
