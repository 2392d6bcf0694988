package eu.dorretix.surveillancelauncher

import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Through MainActivity inside the run's own test network (build/netns, which
 * surefire's java joins): the scan and the IP search find the two stand-in cameras of
 * startPeerCameras in the peers' namespace.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraDiscoveryTest {
    companion object {
        private val peers = mutableListOf<Process>()

        @BeforeClass
        @JvmStatic
        fun startCameras() {
            // The scan sweeps the /24 of the first site-local address: it must be the test network's.
            val local = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().firstOrNull { it.isSiteLocalAddress }
            assertEquals("the tests run inside build/netns", "10.213.0.1", local?.hostAddress)
            peers += startPeerCameras()
        }

        @AfterClass
        @JvmStatic
        fun stopCameras() = peers.forEach(Process::destroy)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()

    @After
    fun stop() = driver.close()

    private fun text(id: Int) = context.getString(id)

    private fun press(vararg keys: String) = keys.forEach(driver::press)

    private fun await(condition: (List<String>) -> Boolean) = driver.awaitTexts(maxMillis = 30_000, condition = condition)

    private fun stored() = SurveillancePreferences.readConnectedCameras(context)

    @Test
    fun scanFindsBothCamerasAndAddsTheLockedOneWithItsLogin() {
        driver.bootPastLauncherPrompt()
        // Settings with no camera: Scan network is the button right of Add camera.
        press("RIGHT", "RIGHT", "CENTER")
        await { "10.213.0.2" in it && "10.213.0.3" in it && text(R.string.camera_scanner_running) !in it }
        // From Close up to the last row's Add: Garage, which asks for its login first.
        press("UP", "CENTER")
        await { text(R.string.camera_username) in it }
        driver.type("admin")
        press("DOWN")
        driver.type("secret")
        press("DOWN", "RIGHT", "CENTER")
        assertTrue("${driver.screenTexts()}, focus ${driver.focusedTexts()}", driver.waitUntil(30_000) { stored().isNotEmpty() })
        val garage = stored().single()
        assertEquals(listOf("10.213.0.3", "admin", "secret"), listOf(garage.ipAddress, garage.username, garage.password))
        assertTrue(garage.mainStreamUrl, garage.mainStreamUrl.endsWith("10.213.0.3:554/ch1/main"))
        await { text(R.string.camera_already_added) in it }
    }

    @Test
    fun ipSearchAddsEachChannelOfTheLockedCameraAfterItsLogin() {
        driver.bootPastLauncherPrompt()
        // Add camera, then Search by IP address.
        press("RIGHT", "CENTER", "DOWN", "CENTER")
        driver.type("10.213.0.3")
        press("DOWN", "CENTER")
        await { text(R.string.camera_ip_search_auth_required) in it }
        // Each search moves the focus back to the IP field; the login fields follow it.
        press("DOWN")
        driver.type("admin")
        press("DOWN")
        driver.type("wrong")
        press("DOWN", "CENTER")
        await { text(R.string.camera_ip_search_invalid_credentials) in it }
        press("DOWN", "DOWN", "MOVE_END", *Array(5) { "DEL" })
        driver.type("secret")
        press("DOWN", "CENTER")
        // One row per channel, each with its main and sub stream found; Add selected takes the focus.
        await { texts -> text(R.string.camera_ip_search_results_title) in texts && texts.count { it.startsWith(text(R.string.camera_scan_main_available)) } == 2 }
        assertTrue(driver.focusedTexts().toString(), driver.waitUntil(5_000) { text(R.string.camera_ip_search_add_selected) in driver.focusedTexts() })
        press("CENTER")
        assertTrue("${driver.screenTexts()}, focus ${driver.focusedTexts()}", driver.waitUntil(30_000) { stored().size == 2 })
        assertEquals(listOf("/ch1/main", "/ch2/main"), stored().map { it.mainStreamUrl.substringAfter(":554") })
        assertTrue(stored().all { it.ipAddress == "10.213.0.3" && it.username == "admin" && it.password == "secret" })
    }

    @Test
    fun ipSearchNamesAMalformedAddressAndOneWithoutCamera() {
        driver.bootPastLauncherPrompt()
        press("RIGHT", "CENTER", "DOWN", "CENTER")
        driver.type("10.213.0")
        press("DOWN", "CENTER")
        await { text(R.string.camera_ip_search_invalid_ip) in it }
        press("UP", "MOVE_END")
        driver.type(".9")
        press("DOWN", "CENTER")
        await { text(R.string.camera_ip_search_not_reachable) in it }
    }
}
