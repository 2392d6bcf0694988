package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * Settings exports the settings into Downloads and names the file; after a reset, import
 * from that file brings the cameras, grid and group back, while another app's file is refused.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsTransferTest {
    private val context = RuntimeEnvironment.getApplication()
    private var driver = AppDriver()

    @After
    fun stop() = driver.close()

    /** Presses [keys], then waits a frame at a time until [text] is on the screen. */
    private fun await(text: String, vararg keys: String) {
        driver.awaitTexts(*keys) { text in it }
        driver.waitFrames(500)
    }

    private fun boot() {
        SurveillancePreferences.markLauncherPromptHandled(context)
        driver.boot().layOutEveryFrame()
    }

    /** Import, its notice's OK, then the document picker answers with [file]. */
    private fun importFrom(file: File) {
        await(context.getString(R.string.settings_import_info_message), "CENTER")
        driver.press("CENTER")
        val request = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadowOf(driver.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun exportedSettingsComeBackAfterAReset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("gate", "Gate", ipAddress = "127.0.0.1", port = 8554))
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("yard", "Yard", ipAddress = "127.0.0.1", port = 8555))
        SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.SIX)
        CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Outside").assign(0, 0, "yard"))
        boot()
        await(context.getString(R.string.drawer_brand_full))
        // Drawer: Home, the group, then the row Apps, Files, Settings; export is six rows down.
        await(context.getString(R.string.settings_primary_title), "LEFT", "DOWN", "DOWN", "RIGHT", "RIGHT", "CENTER")
        repeat(6) { driver.press("DOWN") }
        await(context.getString(R.string.settings_export_success_title), "CENTER")
        val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        val shown = driver.screenTexts()
        assertEquals(
            listOf(context.getString(R.string.settings_export_success_file_name, file.name), context.getString(R.string.settings_export_success_location, file.parent)),
            shown.filter { it.startsWith("File: ") || it.startsWith("Location: ") },
        )

        // A reset: no cameras, grid or groups; the startup ends in Settings.
        driver.close()
        listOf("surveillance_settings", "camera_groups").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        driver = AppDriver()
        boot()
        await(context.getString(R.string.camera_list_empty))
        repeat(5) { driver.press("DOWN") }
        val other = File(file.parentFile, "other.json").apply { writeText("""{"name":"Weather","version":1}""") }
        importFrom(other)
        await(context.getString(R.string.settings_import_invalid_format))
        assertEquals(emptyList<ConnectedCamera>(), SurveillancePreferences.readConnectedCameras(context))
        driver.press("CENTER")

        importFrom(file)
        await(context.getString(R.string.settings_import_success) + " " + context.resources.getQuantityString(R.plurals.camera_ip_search_added_count, 2, 2))
        driver.press("CENTER")
        // The list, the drawer's group and the grid are back.
        val texts = driver.screenTexts()
        assertEquals(listOf("1. Gate", "2. Yard", "Outside"), texts.filter { it == "1. Gate" || it == "2. Yard" || it == "Outside" })
        assertFalse(context.getString(R.string.camera_list_empty) in texts)
        val selection = SurveillancePreferences.readStartupSelection(context)
        assertEquals(CameraGridLayout.SIX, selection.gridLayout)
        assertEquals(selection.cameras[1].id, CameraGroupRepository.readGroups(context).single().pages[0][0])
    }
}
