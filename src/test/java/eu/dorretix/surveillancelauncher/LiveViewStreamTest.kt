package eu.dorretix.surveillancelauncher

import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import java.time.Duration
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Which stream a view plays, with which credentials, and how a start or failure ends the wait. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveViewStreamTest {
    private val camera = ConnectedCamera(
        id = "cam", name = "Gate",
        mainStreamUrl = "rtsp://127.0.0.1:8554/main", subStreamUrl = "rtsp://127.0.0.1:8554/sub",
        mainStreamAvailable = true, subStreamAvailable = true
    )

    @Test
    fun tilesPlayTheSubstreamUnlessTheMainStreamIsPreferredAndAvailable() {
        assertEquals(camera.subStreamUrl, camera.effectiveStreamUrl())
        assertEquals(camera.mainStreamUrl, camera.copy(preferMainStream = true).effectiveStreamUrl())
        assertEquals(camera.subStreamUrl, camera.copy(preferMainStream = true, mainStreamAvailable = false).effectiveStreamUrl())
        assertEquals("", camera.copy(mainStreamAvailable = false, subStreamAvailable = false).effectiveStreamUrl())
    }

    @Test
    fun credentialsGoIntoTheUrlQuotedAndReplaceOldOnes() {
        assertEquals(
            "rtsp://admin:p%40ss%2Fw@127.0.0.1:8554/main?ch=1",
            authenticatedRtspUrl("rtsp://old:x@127.0.0.1:8554/main?ch=1", "admin", "p@ss/w")
        )
        assertEquals(camera.mainStreamUrl, authenticatedRtspUrl(camera.mainStreamUrl, " ", "secret"))
    }

    @Test
    fun aStartedPlayerEndsTheFullscreenWaitButAReplacedOneDoesNot() {
        val generation = mutableIntStateOf(2)
        val loading = mutableStateOf(true)
        val failed = mutableStateOf(true)
        val ready = mutableListOf<String>()

        onPlayerReady(1, { ready += it }, camera, generation, loading, failed, mutableStateOf(true))
        assertTrue(loading.value && ready.isEmpty())

        onPlayerReady(2, { ready += it }, camera, generation, loading, failed, mutableStateOf(true))
        assertFalse(loading.value || failed.value)
        assertEquals(listOf("cam"), ready)
    }

    @Test
    fun aFailedReolinkStartIsRetriedWhileStillLoading() = runTest {
        val generation = mutableIntStateOf(0)
        val attempt = mutableIntStateOf(0)
        val loading = mutableStateOf(true)
        val failed = mutableStateOf(false)

        onPlayerFailure(0, this, generation, mutableStateOf(false), loading, failed, 0, camera, attempt)
        advanceTimeBy(2_001)
        assertEquals(1, attempt.intValue)
        assertTrue(loading.value && !failed.value)

        // A start within the 2 s leaves the attempt alone.
        onPlayerFailure(0, this, generation, mutableStateOf(false), loading, failed, 1, camera, attempt)
        loading.value = false
        advanceTimeBy(2_001)
        assertEquals(1, attempt.intValue)
    }

    private fun waitFor(millis: Long) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(application = LiveViewApplication::class)
    fun aPlayingSessionReportsActivityEachSecondUntilItsPlaybackIsCleared() {
        bindRealServices(true)
        val events = mutableListOf<String>()
        try {
            LoopbackStream().use { stream ->
                val client = RemoteMediaSessionClient(
                    RuntimeEnvironment.getApplication(), { events += "ready" }, { events += "failed" }, { events += "activity" }
                )
                // The service plays the URL with the credentials in it, through the LibVLC stand-in.
                val surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 2).surface
                client.bind()
                client.startVlc(surface, 1, 1, authenticatedRtspUrl(stream.url("main"), "admin", "p@ss"))
                waitFor(2_500)
                assertEquals(1, stream.players.get())
                assertTrue(events.toString(), "ready" in events && "failed" !in events && events.count { it == "activity" } >= 3)

                client.clearPlayback()
                waitFor(200)
                events.clear()
                waitFor(1_500)
                assertEquals(emptyList<String>(), events)
                client.dispose()
            }
        } finally {
            bindRealServices(false)
        }
    }

    @Test
    fun aSessionDisposedBeforeItsServiceConnectsIsUnbound() {
        val app = RuntimeEnvironment.getApplication()
        RemoteMediaSessionClient(app, {}, {}, {}).apply {
            bind()
            dispose()
        }
        assertEquals(emptyList<ServiceConnection>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(application = LiveViewApplication::class, shadows = [DisplaySurfaceView::class])
    fun aPlayerGivenAnotherStreamUrlPlaysIt() {
        bindRealServices(true)
        try {
            LoopbackStream().use { stream ->
                val url = mutableStateOf(stream.url("main"))
                Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                    .setContent { VlcCameraPlayer(camera, url.value) }
                waitFor(1_500)
                assertEquals(1, stream.players.get())
                url.value = stream.url("sub")
                waitFor(1_500)
                assertEquals(2, stream.players.get())
            }
        } finally {
            bindRealServices(false)
        }
    }
}
