package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Live view through MainActivity: the media service is bound for real and every camera's main and
 * sub stream sit on two loopback listeners (a closed port is an unreachable stream).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w960dp-h540dp-land-mdpi",
    application = LiveViewApplication::class,
    shadows = [DisplaySurfaceView::class],
)
class LiveViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()
    private val main = LoopbackStream()
    private val sub = LoopbackStream()
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before
    fun bind() = bindRealServices(true)

    @After
    fun stop() {
        driver.close()
        main.close()
        sub.close()
        bindRealServices(false)
    }

    private fun text(id: Int) = context.getString(id)

    private fun texts() = driver.screenTexts()

    private fun await(maxMillis: Long = 5_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited >= maxMillis) fail("screen: ${texts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(48)
            waited += 48
        }
    }

    private fun camera(n: Int, mainUrl: String = main.url("main$n"), subUrl: String = sub.url("sub$n"), available: Boolean = true) =
        ConnectedCamera(
            "c$n", "Cam $n", mainStreamUrl = mainUrl, subStreamUrl = subUrl,
            mainStreamAvailable = available, subStreamAvailable = available, showNameInViews = true,
        )

    /** Stores [cameras] and boots until the main phase shows HOME. */
    private fun start(cameras: List<ConnectedCamera>) {
        cameras.forEach { SurveillancePreferences.addConnectedCamera(context, it) }
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
        await(30_000) { text(R.string.drawer_brand_full) in texts() }
        driver.waitFrames(1_000)
    }

    /** Loading spinners on screen: a tile or full screen whose player has not reported ready. */
    private fun spinners(): Int {
        var count = 0
        fun collect(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate) count++
            node.children.forEach(::collect)
        }
        fun find(view: View) {
            if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        driver.roots().forEach(::find)
        return count
    }

    @Test
    fun homeGridPlaysTheCamerasOfTheChosenLayoutPagesByDigitsAndArrowsAndShowsTheStatus() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(80_000)
        shadowOf(capabilities).setLinkUpstreamBandwidthKbps(20_000)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.TWO)
        start((1..5).map { camera(it) })

        // Two tiles a page, in position order, both playing their substreams.
        await { sub.players.get() == 2 && spinners() == 0 }
        val shown = texts()
        assertEquals(listOf("1. Cam 1", "2. Cam 2"), shown.filter { it.contains(". Cam ") })
        assertTrue(shown.toString(), "1 / 3" in shown)
        // The clock and the figures that the readers compute (the CPU share varies).
        val clock = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        assertTrue(shown.any { runCatching { abs(clock.parse(it)!!.time - System.currentTimeMillis()) < 5_000 }.getOrDefault(false) })
        val status = context.getString(R.string.system_network_status_format, 0, readRamUsagePercent(context).roundToInt(), 0.0, 0, 100.0)
        assertTrue(shown.toString(), shown.any { it.replace(Regex("^CPU \\d+%"), "CPU 0%") == status })

        driver.press("3")
        await { "3 / 3" in texts() && "5. Cam 5" in texts() && "1. Cam 1" !in texts() }
        // Down from the tile reaches the status bar's arrows.
        driver.press("DOWN")
        assertTrue(driver.focusedTexts().toString(), text(R.string.page_previous) in driver.focusedTexts())
        driver.press("CENTER")
        await { "2 / 3" in texts() && texts().filter { it.contains(". Cam ") } == listOf("3. Cam 3", "4. Cam 4") }
    }

    @Test
    fun restrictedModeArrowsRaiseThePageLimitMessageAndKeepThePage() {
        val sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
        context.getSharedPreferences("license_state", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_timestamp", sixDaysAgo).putLong("last_observed_timestamp", sixDaysAgo).commit()
        SurveillancePreferences.markRestrictedModeNoticeConfirmed(context)
        start((1..5).map { camera(it) })
        assertTrue(text(R.string.license_trial_restricted_title) in texts())

        // 2x2: down twice to the status bar, right to the next-page arrow.
        listOf("DOWN", "DOWN", "RIGHT").forEach(driver::press)
        assertTrue(driver.focusedTexts().toString(), text(R.string.page_next) in driver.focusedTexts())
        driver.press("CENTER")
        await { text(R.string.restricted_camera_page_limit_title) in texts() }
        assertTrue("1 / 2" in texts())
    }

    @Test
    fun fullScreenOpensATileStepsThroughTheCamerasSwitchesQualityAndBackReturnsToItsPage() {
        start((1..5).map { camera(it) })
        driver.press("2")
        await { "2 / 2" in texts() && spinners() == 0 }

        val subPlayers = sub.players.get()
        driver.press("CENTER")
        // Its substream plays first, under the SD/HD button.
        await(15_000) { "5. Cam 5" in texts() && "SD" in texts() && spinners() == 0 && sub.players.get() > subPlayers }
        driver.waitFrames(1_000)
        driver.press("RIGHT")
        await { "1. Cam 1" in texts() && spinners() == 0 }
        driver.press("LEFT")
        await { "5. Cam 5" in texts() && spinners() == 0 }

        val mainPlayers = main.players.get()
        driver.press("CENTER")
        await { "HD" in texts() && spinners() == 0 && main.players.get() > mainPlayers }

        // The first Back takes the focus off the SD/HD button (Compose's focus exit), the second leaves.
        driver.press("BACK")
        driver.press("BACK")
        await { "2 / 2" in texts() && "Cam 5" in driver.focusedTexts() }
    }

    @Test
    fun aFailingStreamShowsItsErrorAtOnceWithTheSubstreamAndHomeAsWaysOut() {
        val closed = "rtsp://127.0.0.1:$closedPort"
        start(listOf(camera(1), camera(2, "$closed/main", "$closed/sub", available = false)))
        driver.press("CENTER")
        await(15_000) { "SD" in texts() && spinners() == 0 }
        driver.waitFrames(1_000)

        // The main stream goes away: HD fails, and the substream is offered with the focus.
        main.close()
        driver.press("CENTER")
        val mainFailed = text(R.string.fullscreen_mainstream_load_failed)
        await(3_000) { mainFailed in texts() }
        assertTrue(text(R.string.fullscreen_load_substream) in driver.focusedTexts())
        driver.press("CENTER")
        await { "SD" in texts() && spinners() == 0 && mainFailed !in texts() }

        // An unreachable camera shows its error within the player's report, not the 15 s timeout.
        driver.press("RIGHT")
        await(3_000) { mainFailed in texts() && "2. Cam 2" in texts() }
        assertTrue(text(R.string.fullscreen_load_substream) !in texts())
        driver.press("CENTER")
        await { text(R.string.drawer_brand_full) in texts() && "Cam 2" in driver.focusedTexts() }
    }

    @Test
    fun backFromAGroupsFullScreenReturnsToTheGroup() {
        CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Yard").assign(0, 1, "c2"))
        start((1..2).map { camera(it) })
        listOf("LEFT", "DOWN", "CENTER").forEach(driver::press)
        await { text(R.string.camera_not_selected) in texts() && "1. Cam 1" !in texts() }
        // The cover leaves, then Right reaches the camera's tile.
        driver.waitFrames(1_000)
        driver.press("RIGHT")
        driver.press("CENTER")
        await(15_000) { "SD" in texts() && spinners() == 0 }
        // The cover leaves once the stream is ready.
        driver.waitFrames(1_000)

        driver.press("BACK")
        driver.press("BACK")
        await { text(R.string.camera_not_selected) in texts() && "2. Cam 2" in texts() && "1. Cam 1" !in texts() }
    }

    @Test
    fun tilesPlayThroughTheMediaServiceAndTheAppStartsOverWhenItDies() {
        start(listOf(camera(1).copy(username = "admin", password = "p@ss"), camera(2, subUrl = "rtsp://127.0.0.1:$closedPort/sub")))
        // Cam 1's player reports ready, Cam 2's its failure.
        await { spinners() == 0 && text(R.string.camera_stream_unavailable) in texts() }
        val shown = texts()
        assertEquals(shown.indexOf("2. Cam 2") - 1, shown.indexOf(text(R.string.camera_stream_unavailable)))

        // The media process dies: the system reports each connection to its service lost.
        val players = sub.players.get()
        val service = ComponentName(context, MediaPlaybackService::class.java)
        shadowOf(context).boundServiceConnections.toList().forEach { it.onServiceDisconnected(service) }
        await { text(R.string.drawer_brand_full) !in texts() }
        await(30_000) { text(R.string.drawer_brand_full) in texts() && spinners() == 0 && sub.players.get() > players }
    }
}
