/*
 * Exercises parts of the settings screen on their own. saveDiscoveredCamera is called directly,
 * while ManualCameraDialogContent and SettingsScreen are rendered through a Compose rule and
 * driven by text lookups and clicks. Inputs and outcomes live in mutableStateOf holders, so each
 * test can set a field, click, and read the result back without going through the app's activity.
 * The rule chain registers ComponentActivity with Robolectric's package manager before the compose
 * rule launches it.
 */
package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen's own rules: scan saves, the manual form's checks, restricted routing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsScreenTest {
    /**
     * This has no rule annotation of its own; it runs only inside the chain below, after the
     * activity has been registered.
     */
    private val compose = createComposeRule()

    // The compose rule's host activity is not in the app manifest; it is registered before launch.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // This runs before the compose rule's statement because the chain puts this rule
            // outermost.
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                // addActivityIfNotPresent leaves an existing entry alone, so it can run again for
                // every test.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun scannedCameraIsSavedOnceAndTheSecondSaveIsADuplicate() {
        val app = RuntimeEnvironment.getApplication()
        val found = DiscoveredCamera("127.0.0.1", 554, supportsOnvif = true, onvifServiceUrl = "http://127.0.0.1/onvif/device_service")
        val check = CameraValidationResult(mainStreamUrl = "rtsp://127.0.0.1:554/main", mainStreamAvailable = true)
        // added collects host:port keys of saved cameras, errors maps such a key to a string
        // resource id, and credentials is the camera whose login dialog is open.
        val added = mutableStateOf<Set<String>>(emptySet())
        val errors = mutableStateOf<Map<String, Int>>(emptyMap())
        val credentials = mutableStateOf<DiscoveredCamera?>(found)
        val add = { camera: ConnectedCamera -> SurveillancePreferences.addConnectedCamera(app, camera) }

        // First save, with no cameras stored: the camera is stored as Camera 1 with the main
        // stream from check, its key is added, and the dialog closes.
        saveDiscoveredCamera(add, app, emptyList(), added, errors, credentials, found, "admin", "pw", null, check)
        val stored = SurveillancePreferences.readConnectedCameras(app).single()
        assertEquals(listOf("Camera 1", "admin", "rtsp://127.0.0.1:554/main"), listOf(stored.name, stored.username, stored.mainStreamUrl))
        assertEquals(true, stored.mainStreamAvailable)
        assertEquals(setOf("127.0.0.1:554"), added.value)
        assertNull(credentials.value)

        credentials.value = found
        // The second save passes the stored camera as already present, so nothing is stored; the
        // duplicate error goes under the same key and the dialog still closes.
        saveDiscoveredCamera(add, app, listOf(stored), mutableStateOf(emptySet()), errors, credentials, found, "admin", "pw", null, check)
        assertEquals(1, SurveillancePreferences.readConnectedCameras(app).size)
        assertEquals(mapOf("127.0.0.1:554" to R.string.camera_error_duplicate), errors.value)
        assertNull(credentials.value)
    }

    @Test
    fun manualFormReportsTheFirstBadField() {
        val directUrl = mutableStateOf("")
        val ip = mutableStateOf("")
        val port = mutableStateOf("554")
        val profile = CameraStreamProfile("p", "Make", "Model", "rtsp://{ip}:{port}/main", "")
        val error = mutableStateOf<String?>(null)
        val selected = mutableStateOf<CameraStreamProfile?>(null)
        val (picker, checking) = List(2) { mutableStateOf(false) }
        val (user, password) = List(2) { mutableStateOf("") }
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The call returns content for the column's scope, which is invoked here inside
                // the scrolling Column.
                ManualCameraDialogContent(
                    FocusRequester(), listOf(profile), true, {}, directUrl, error, ip, port, selected, picker,
                    user, password, checking, directUrl.value.isNotBlank(), "bad url", rememberCoroutineScope(),
                    "bad ip", "bad port", "no profiles", "pick a profile", "Camera 1", LocalContext.current,
                    { true }, "duplicate", CameraStreamValidator(),
                ).invoke(this)
            }
        }
        // The Add button is scrolled into view once and the same node is clicked after each
        // change.
        val add = compose.onNodeWithText("Add").performScrollTo()
        // Both ip and direct URL are empty, so the ip error is the one reported.
        add.performClick()
        compose.onNodeWithText("bad ip").assertExists()
        ip.value = "127.0.0.1"
        // 70000 lies above the largest TCP port, 65535.
        port.value = "70000"
        add.performClick()
        compose.onNodeWithText("bad port").assertExists()
        // With a valid ip and port and no profile selected, the profile error shows.
        port.value = "8554"
        add.performClick()
        compose.onNodeWithText("pick a profile").assertExists()
        // Once a direct URL is set, its check is the one reported, and an http URL is refused.
        directUrl.value = "http://127.0.0.1/stream"
        add.performClick()
        compose.onNodeWithText("bad url").assertExists()
    }

    @Test
    fun restrictedModeRoutesLauncherImportAndCameraLimit() {
        // Records the order in which the restricted-action callbacks fire.
        val calls = mutableListOf<String>()
        // Reolink UID cameras are not probed, so their stored flags give the status at once.
        val cameras = (1..4).map {
            ConnectedCamera(
                id = "c$it",
                name = "Door $it",
                connectionType = CameraConnectionType.REOLINK_UID,
                reolinkUid = "UID$it",
                subStreamAvailable = true,
            )
        }
        compose.setContent {
            // Not being the default launcher, with only trial access and four cameras stored,
            // sends the launcher, import and add actions to their restricted callbacks.
            SettingsScreen(
                cameras = cameras, onAddCamera = { true }, onUpdateCamera = { true }, onRemoveCamera = { true },
                onRemoveAllConnectedCameras = { true }, onMoveCamera = { _, _ -> true }, isDefaultLauncher = false,
                hasTrialAccess = true, onSetAsDefaultLauncher = { calls += "launcher" },
                onDefaultLauncherRestrictedAction = { calls += "launcher-restricted" },
                onCameraCountRestrictedAction = { calls += "count-restricted" },
                onImportRestrictedAction = { calls += "import-restricted" },
                onImportSettings = { SettingsTransferResult.Success() }, onExportSettings = { SettingsTransferResult.Success() },
                availableAppUpdate = null, onCheckForUpdates = {}, settingsFocusRequest = 0, onShowSystemInfo = {},
                onShowLegalInformation = {}, onShowPurchaseOptions = {}, onBackToApps = {},
                settingsFocusSystemInfo = false, onSelectHomeGrid = {},
            )
        }
        compose.onNodeWithText("Default launcher (full version only)").performScrollTo().performClick()
        compose.onNodeWithText("Import settings").performScrollTo().performClick()
        compose.onNodeWithText("Add camera").performClick()
        assertEquals(listOf("launcher-restricted", "import-restricted", "count-restricted"), calls)
        // The restricted add opens no manual setup choice.
        compose.onNodeWithText("Manual setup").assertDoesNotExist()
        // All four cameras must show Partially available; waitUntil allows the statuses to appear
        // after the first composition.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Partially available").fetchSemanticsNodes().size == 4 }
    }
}
