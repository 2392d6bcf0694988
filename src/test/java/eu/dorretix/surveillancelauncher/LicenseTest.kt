package eu.dorretix.surveillancelauncher

import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * After the 5 trial days (the stored first launch set back) restricted mode shows
 * its notice once and its limits; the purchase screen's QR code carries the device's id and
 * "check licence" asks the server, which refuses.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LicenseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private var driver = AppDriver()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun text(id: Int) = context.getString(id)

    /** Presses [keys], then waits a frame at a time until [condition] holds. */
    private fun await(vararg keys: String, condition: (List<String>) -> Boolean) {
        driver.awaitTexts(*keys, condition = condition)
        driver.waitFrames(500)
    }

    private fun shows(id: Int): (List<String>) -> Boolean = { text(id) in it }

    @Test
    fun expiredTrialShowsItsNoticeOnceAndKeepsFilesGroupsAndAFifthCameraBack() {
        expireTrial(context)
        (1..4).forEach {
            SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("c$it", "Cam $it", mainStreamUrl = "rtsp://127.0.0.1:1/c$it"))
        }
        CameraGroupRepository.createGroup(context, "Yard")
        SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.NINE)
        driver.boot().layOutEveryFrame()
        // The notice says that the stored 3 x 3 layout was set back.
        await { shows(R.string.restricted_mode_notice_title)(it) && shows(R.string.restricted_mode_grid_downgraded_message)(it) }
        await("CENTER") { !shows(R.string.restricted_mode_notice_title)(it) }

        // The drawer: its header, the group's and the file manager's messages (Home, group, Buy, Apps, Files).
        await("LEFT", condition = shows(R.string.drawer_license_trial_restricted))
        await("DOWN", "CENTER", condition = shows(R.string.restricted_groups_title))
        await("CENTER") { !shows(R.string.restricted_groups_title)(it) }
        await("LEFT", "DOWN", "DOWN", "DOWN", "RIGHT", "CENTER", condition = shows(R.string.restricted_file_manager_title))
        await("CENTER") { !shows(R.string.restricted_file_manager_title)(it) }
        // Settings, then Add camera at the top of the camera column: four cameras are the limit.
        await("LEFT", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "CENTER", condition = shows(R.string.settings_primary_title))
        await("RIGHT", "CENTER", condition = shows(R.string.restricted_camera_count_limit_title))

        // The notice came once: the next start shows none.
        driver.close()
        driver = AppDriver()
        driver.boot().layOutEveryFrame()
        await(condition = shows(R.string.drawer_brand_full))
        driver.waitFrames(1_000)
        assertFalse(shows(R.string.restricted_mode_notice_title)(driver.screenTexts()))
    }

    @Test
    fun purchaseQrCodeNamesTheDeviceAndTheRefusedCheckStaysOnTheScreen() {
        expireTrial(context)
        SurveillancePreferences.markRestrictedModeNoticeConfirmed(context)
        val screenshots = Files.createTempDirectory("purchase").toFile()
        driver = AppDriver(screenshots)
        driver.boot().layOutEveryFrame()
        await(condition = shows(R.string.drawer_brand_full))
        // The drawer's Buy follows Home when there are no groups.
        await("LEFT", "DOWN", "CENTER", condition = shows(R.string.license_check_button))

        // The screen drawn once the page has settled, as the camera of a phone sees it.
        driver.waitFrames(2_000)
        val shot = BitmapFactory.decodeFile(driver.screenshot("purchase")!!.path)
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val url = Uri.parse(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))).text)
        screenshots.deleteRecursively()
        val deviceId = LicenseManager.current(context).appId
        assertEquals(text(R.string.app_name), url.getQueryParameter("app_name"))
        assertEquals(text(R.string.app_id), url.getQueryParameter("app_id"))
        assertEquals(deviceId, url.getQueryParameter("device_id"))
        assertEquals("en", url.getQueryParameter("lang"))
        assertTrue(url.toString(), url.toString().startsWith(text(R.string.purchase_web_url)))

        // Check licence asks the server for this device; its refusal keeps the screen and the trial.
        server.receivedForms.clear()
        driver.press("CENTER")
        await { synchronized(server.receivedForms) { server.receivedForms.isNotEmpty() } && shows(R.string.license_check_button)(it) }
        val form = synchronized(server.receivedForms) { server.receivedForms.single() }
        assertEquals("check_lizenz" to deviceId, form["action"] to form["device_id"])
        assertEquals(LicenseMode.TRIAL_EXPIRED, LicenseManager.current(context).mode)
        assertTrue(shows(R.string.purchase_qr_instruction)(driver.screenTexts()))
    }
}
