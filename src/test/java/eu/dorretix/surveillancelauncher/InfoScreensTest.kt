/*
 * Drives the whole app by key presses through AppDriver, with a local vendor server that answers
 * the legal-document requests and records every form it receives. Each test boots with start(),
 * then moves through the drawer or Settings with await(), which presses keys, polls the screen
 * texts until a condition holds and then waits a fixed further time. The legal test compares the
 * shown text with the document files on disk and checks the forms the server recorded. The system
 * info test sets Robolectric shadows for memory, storage and network before booting, so the
 * expected figures can be computed in the test.
 */
package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.text.format.Formatter
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The legal documents come from the server (its error when it cannot be reached),
 * and System info shows the reader's figures, refreshed while shown, with the update entry. With
 * no camera stored the startup lands on Settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class InfoScreensTest {
    /**
     * A new instance, and so a new running server and driver, is made for each test, and stop()
     * ends both after it.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int) = context.getString(id)

    /** Presses [keys], waits a frame at a time until [condition] holds, then for the page's transition. */
    private fun await(vararg keys: String, condition: (List<String>) -> Boolean) {
        driver.awaitTexts(*keys, condition = condition)
        driver.waitFrames(1_500)
    }

    private fun start() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        // Startup counts as done only once the Settings title and the drawer's full brand are both
        // on screen.
        await { text(R.string.settings_primary_title) in it && text(R.string.drawer_brand_full) in it }
    }

    /** The stand-in's document for [action]: its title line, then its first sentence. */
    private fun document(action: String): (List<String>) -> Boolean {
        // The path is relative to the working directory; for get_agb it reads
        // stubs/vendor-server/documents/get_agb_en.txt, the English version.
        val lines = File("stubs/vendor-server/documents", "${action}_en.txt").readLines()
        // Both checks apply to one text: a single screen text must start with the title and hold
        // the first sentence up to its first period, so a third line "Terms apply. More." requires
        // "Terms apply".
        return { texts -> texts.any { it.startsWith(lines[0]) && lines[2].substringBefore('.') in it } }
    }

    @Test
    fun legalDocumentsComeFromTheServerAndAnUnreachableServerShowsItsError() {
        start()
        // The drawer opens on Home; below it the row Apps, Files, Settings, then Legal.
        await("LEFT", "DOWN", "DOWN", "CENTER") { text(R.string.legal_terms_title) in it }
        await("CENTER", condition = document("get_impressum"))
        await("BACK") { text(R.string.legal_privacy_title) in it }
        await("DOWN", "CENTER", condition = document("get_privacypolicy"))
        await("BACK") { text(R.string.legal_privacy_title) in it }
        await("DOWN", "DOWN", "CENTER", condition = document("get_agb"))
        val appId = LicenseManager.current(context).appId
        // Only get_ actions count, and they must arrive in the order the documents were opened,
        // each with the licence's appId as device_id.
        assertEquals(
            listOf("get_impressum", "get_privacypolicy", "get_agb").map { it to appId },
            server.receivedForms.filter { it["action"]!!.startsWith("get_") }.map { it["action"] to it["device_id"] },
        )

        // With the server down, opening the first document again must show the unreachable error
        // together with the unavailable-content text.
        server.stop()
        await("BACK") { text(R.string.legal_privacy_title) in it }
        await("CENTER") { text(R.string.server_error_unreachable) in it && text(R.string.legal_content_unavailable) in it }
    }

    @Test
    fun systemInfoShowsTheReadFiguresRefreshedWhileShownWithTheUpdateEntry() {
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        fun memory(available: Long) = activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1_000_000_000; availMem = available })
        memory(400_000_000)
        // With Robolectric's default block size of 4096 bytes, 1_000_000 blocks give the expected
        // 4_096_000_000 total and 250_000 available blocks give 1_024_000_000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val ethernet = ShadowNetworkCapabilities.newInstance()
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // The expected "100 Mbit/s" is these two links added together: 60_000 + 40_000 kbps.
        shadowOf(ethernet).setLinkDownstreamBandwidthKbps(60_000)
        shadowOf(ethernet).setLinkUpstreamBandwidthKbps(40_000)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ethernet)
        start()
        // Settings' left column: system info is 7 rows below the grid selection.
        await(*Array(7) { "DOWN" }, "CENTER") { text(R.string.system_info_section_device) in it }
        val size = { bytes: Long -> Formatter.formatFileSize(context, bytes) }
        await {
            listOf(
                "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", Runtime.getRuntime().availableProcessors().toString(),
                size(1_000_000_000), size(400_000_000), size(4_096_000_000), size(1_024_000_000),
                text(R.string.system_info_network_ethernet), "100 Mbit/s",
            ).all(it::contains)
        }
        // Once the figures are shown, focus sits on the update entry alone.
        assertEquals(listOf(text(R.string.settings_check_for_updates)), driver.focusedTexts())

        // Read again every 2 seconds while shown.
        memory(700_000_000)
        // The reader runs again while the screen stays open, so the new available figure replaces
        // the old one.
        await { size(700_000_000) in it && size(400_000_000) !in it }
        // Used memory is total minus available: 1_000_000_000 - 700_000_000 = 300_000_000, shown
        // with its 30 % share of the total.
        assertTrue(size(300_000_000) + " (30 %)" in driver.screenTexts())
    }
}
