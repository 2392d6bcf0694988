package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.DpRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Which camera sits on which tile of which page, and how the page changes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    val compose = createComposeRule()

    // The test activity is no part of the app's manifest; Robolectric learns of it before launch.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    // Cameras without stream URLs: the tiles show their names but start no player.
    private val cameras = (1..6).map { ConnectedCamera(id = "c$it", name = "Cam $it", position = it) }

    private fun tile(name: String): DpRect = compose.onNodeWithContentDescription(name).getBoundsInRoot()

    private fun shown(name: String): Boolean =
        compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeTilesFillTheLayoutByPositionAndPagesStopAtTheEnds() {
        compose.setContent {
            HomeScreen(cameras.shuffled(), CameraGridLayout.FOUR, false, null, {}, {}, {})
        }
        // 2x2: positions 1 and 2 side by side, 3 below 1; 6 cameras make 2 pages.
        assertTrue(tile("Cam 2").left >= tile("Cam 1").right && tile("Cam 2").top == tile("Cam 1").top)
        assertTrue(tile("Cam 3").top >= tile("Cam 1").bottom && tile("Cam 3").left == tile("Cam 1").left)
        compose.onNodeWithText("1 / 2").assertExists()
        assertTrue(!shown("Cam 5"))
        val firstTile = tile("Cam 1")

        compose.onNodeWithContentDescription("Next page").performClick()
        compose.onNodeWithText("2 / 2").assertExists()
        assertEquals(firstTile, tile("Cam 5"))
        assertTrue(shown("Cam 6") && !shown("Cam 1"))
        // The arrows stop at the last page.
        compose.onNodeWithContentDescription("Next page").performClick()
        compose.onNodeWithText("2 / 2").assertExists()

        // Digit 1 jumps back to the first page.
        compose.onRoot().performKeyInput { pressKey(Key.One) }
        compose.onNodeWithText("1 / 2").assertExists()
        assertTrue(shown("Cam 1") && !shown("Cam 5"))
    }

    @Test
    fun groupTilesKeepTheirSlotsAndRestrictedArrowsAskForTheLicence() {
        val group = CameraGroup("g", "Yard", CameraGridLayout.TWO).addPage()
            .assign(0, 1, "c2").assign(1, 0, "c1")
        var restrictedRequests = 0
        compose.setContent {
            HomeScreen(cameras, group.gridLayout, true, "c2", {}, {}, { restrictedRequests++ }, group = group)
        }
        // Slot 0 of page 1 is blank, so c2 stays on the right-hand tile.
        val empty = compose.onNodeWithText("No camera selected").getBoundsInRoot()
        assertTrue(tile("Cam 2").left >= empty.right)
        assertTrue(!shown("Cam 1"))

        compose.onNodeWithContentDescription("Next page").performClick()
        assertEquals(1, restrictedRequests)
        compose.onNodeWithText("1 / 2").assertExists()
        // A page's digit asks the same.
        compose.onRoot().performKeyInput { pressKey(Key.Two) }
        assertEquals(2, restrictedRequests)
        compose.onNodeWithText("1 / 2").assertExists()
    }
}
