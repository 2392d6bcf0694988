package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.provider.Settings
import eu.dorretix.surveillancelauncher.stubs.VendorServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * The file manager, reached from the drawer, on a folder tree in the device's shared
 * storage: sources, browsing with the focus kept, grid and list, copy with an overwrite, rename,
 * selection with a batch conflict, and deletes; without storage access it asks for it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class FileManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = VendorServerStandIn().start()
    private val driver = AppDriver()

    @get:Rule
    val storage = TemporaryFolder()

    @After
    fun stop() {
        driver.close()
        server.stop()
    }

    private fun file(path: String, text: String = path) = File(storage.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** Presses [keys], then waits a frame at a time until [text] is on the screen. */
    private fun await(text: String, vararg keys: String) {
        keys.forEach { driver.press(it) }
        var waited = 0L
        while (driver.screenTexts().none { text in it }) {
            if (waited >= 20_000) fail("$text not in ${driver.screenTexts()}, focus: ${driver.focusedTexts()}")
            driver.waitFrames(48)
            waited += 48
        }
        driver.waitFrames(300)
    }

    /** Presses [keys] in turn, the last one again and again, until the focused element shows [text]. */
    private fun focus(text: String, vararg keys: String) {
        for (i in 0 until 10) {
            if (text in driver.focusedTexts(topWindowOnly = true)) return
            driver.press(keys[minOf(i, keys.lastIndex)])
        }
        fail("$text not focused: ${driver.focusedTexts()}")
    }

    /** One camera (the startup lands on Home), the shared storage in [storage], then Files from the drawer. */
    private fun openFiles(access: Boolean) {
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("gate", "Gate", ipAddress = "127.0.0.1", port = 8554))
        SurveillancePreferences.markLauncherPromptHandled(context)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(storage.root.path)
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        setAllFilesAccess(context, if (access) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        driver.boot().layOutEveryFrame()
        await(context.getString(R.string.drawer_brand_full))
        // The drawer: Home, then the row Apps, Files, Settings.
        await(context.getString(R.string.file_manager_title), "LEFT", "DOWN", "RIGHT", "CENTER")
    }

    /** Holds OK on the focused entry and marks it: selection mode starts with it. */
    private fun mark() {
        driver.press("CENTER", holdMillis = 700)
        await(context.getString(R.string.file_manager_action_mark_files))
        await(context.getString(R.string.file_manager_selection_count, 1), "CENTER")
    }

    /** In the destination dialog: up to the storage root, into [folder], then [confirm]. */
    private fun chooseDestination(folder: String, confirm: Int) {
        await(context.getString(R.string.file_manager_destination_parent))
        driver.press("CENTER")
        focus(folder, "DOWN")
        await(File(storage.root, folder).path, "CENTER")
        focus(context.getString(confirm), "DOWN", "RIGHT")
        driver.press("CENTER")
    }

    @Test
    fun browseCopyRenameSelectAndDelete() {
        file("Documents/report.txt", "report")
        file("Documents/notes.txt", "notes")
        file("Backup/report.txt", "old")
        file("Old/x.txt")
        File(storage.root, "Download").mkdirs()
        openFiles(access = true)
        // The sources: quick folders, then the storage root, which is listed; the focus is on Downloads.
        val sources = listOf(R.string.file_manager_downloads, R.string.file_manager_pictures, R.string.file_manager_videos, R.string.file_manager_internal_storage).map(context::getString)
        assertEquals(sources, driver.screenTexts().dropWhile { it != context.getString(R.string.file_manager_title) }.subList(1, 5))
        assertEquals(listOf(context.getString(R.string.file_manager_downloads)), driver.focusedTexts())
        await(context.getString(R.string.file_manager_empty_folder), "CENTER")
        await("Documents", "DOWN", "DOWN", "DOWN", "CENTER")
        // Into a folder and back: the focus returns to the folder that was left.
        focus("Documents", "RIGHT", "UP", "RIGHT")
        await("notes.txt", "CENTER")
        await("Backup", "BACK")
        assertEquals(listOf("Documents"), driver.focusedTexts())
        // The list view shows the sizes the grid leaves out.
        focus(context.getString(R.string.file_manager_list_view), "UP", "RIGHT")
        driver.press("CENTER")
        focus("Documents", "DOWN")
        await("6 B", "CENTER")

        // Copy report.txt into Backup, where a file of its name is replaced after asking.
        focus("report.txt", "DOWN")
        await(context.getString(R.string.file_manager_action_open), "CENTER")
        focus(context.getString(R.string.file_manager_action_copy), "DOWN")
        driver.press("CENTER")
        chooseDestination("Backup", R.string.file_manager_copy_here)
        await(context.getString(R.string.file_manager_overwrite_message, "report.txt"))
        focus(context.getString(R.string.file_manager_overwrite_confirm), "RIGHT")
        driver.press("CENTER")
        driver.waitUntil { File(storage.root, "Backup/report.txt").readText() == "report" }
        assertEquals("report", File(storage.root, "Documents/report.txt").readText())

        // Rename notes.txt to old-notes.txt.
        focus("notes.txt", "UP")
        await(context.getString(R.string.file_manager_action_open), "CENTER")
        focus(context.getString(R.string.file_manager_action_rename), "DOWN")
        await(context.getString(R.string.file_manager_rename_name), "CENTER")
        listOf("MOVE_HOME", "O", "L", "D", "MINUS").forEach(driver::press)
        focus(context.getString(R.string.file_manager_action_rename), "DOWN", "RIGHT")
        await("old-notes.txt", "CENTER")
        assertEquals(listOf("notes"), File(storage.root, "Documents").listFiles()!!.filter { it.name == "old-notes.txt" }.map { it.readText() })
        assertTrue("old-notes.txt" in driver.focusedTexts())

        // Both files selected and moved to Backup: report.txt is there already and is skipped.
        mark()
        focus("report.txt", "DOWN")
        await(context.getString(R.string.file_manager_selection_count, 2), "CENTER")
        focus(context.getString(R.string.file_manager_selection_move), "DOWN", "RIGHT")
        driver.press("CENTER")
        chooseDestination("Backup", R.string.file_manager_move_here)
        await(context.getString(R.string.file_manager_selection_conflict_message, 1))
        focus(context.getString(R.string.file_manager_selection_skip), "RIGHT")
        driver.press("CENTER")
        driver.waitUntil { File(storage.root, "Backup/old-notes.txt").exists() }
        assertEquals(listOf("report.txt"), File(storage.root, "Documents").list()!!.toList())

        // A file deleted, after the dialog's focus started on Cancel.
        focus("report.txt", "DOWN")
        await(context.getString(R.string.file_manager_action_open), "CENTER")
        focus(context.getString(R.string.file_manager_action_delete), "DOWN")
        await(context.getString(R.string.file_manager_delete_message, "report.txt"), "CENTER")
        focus(context.getString(R.string.file_manager_action_delete), "RIGHT")
        await(context.getString(R.string.file_manager_empty_folder), "CENTER")

        // The selection in Backup deleted, then the folder Old with its file.
        await("Backup", "BACK")
        focus("Backup", "UP")
        await("old-notes.txt", "CENTER")
        mark()
        focus("report.txt", "DOWN")
        await(context.getString(R.string.file_manager_selection_count, 2), "CENTER")
        focus(context.getString(R.string.file_manager_selection_delete), "DOWN")
        await(context.getString(R.string.file_manager_selection_delete_message, 2), "CENTER")
        focus(context.getString(R.string.file_manager_action_delete), "RIGHT")
        await(context.getString(R.string.file_manager_empty_folder), "CENTER")
        await("Old", "BACK")
        focus("Old", "DOWN")
        driver.press("CENTER", holdMillis = 700)
        focus(context.getString(R.string.file_manager_action_delete), "DOWN")
        await(context.getString(R.string.file_manager_folder_delete_message, "Old"), "CENTER")
        focus(context.getString(R.string.file_manager_delete_now), "RIGHT")
        driver.press("CENTER")
        assertTrue(driver.waitUntil { "Old" !in driver.screenTexts() })
        assertFalse(File(storage.root, "Old").exists())
    }

    /** The colour at 1/[part] of the screen's width, halfway down: 2 is the picture, 8 is beside it unless zoomed in. */
    private fun colorAt(part: Int): Int {
        val view = driver.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / part, view.height / 2)
    }

    /** Opens the focused file through its action dialog. */
    private fun open() {
        await(context.getString(R.string.file_manager_action_open), "CENTER")
        driver.press("CENTER")
    }

    /**
     * Each kind of file opens in its place: a picture in the viewer, a text file in the
     * editor (chosen over another app) and a video in the player, each returning to the file;
     * an APK to the installer once installs are allowed, a PDF to the app that views it.
     */
    @Test
    fun eachKindOfFileOpensInItsPlaceAndBackReturnsToIt() {
        storeFileTree(context, storage.root)
        openFiles(access = true)
        val root = storage.root.path

        // Pictures: the viewer zooms in, out and back to fit (the picture then covers the screen's
        // left part, or not), and steps to the next picture and back.
        await("$root/Pictures", "DOWN", "CENTER")
        focus("gate.png", "RIGHT")
        open()
        await(context.getString(R.string.file_manager_internal_image_viewer))
        driver.press("CENTER")
        focus("+", "DOWN", "RIGHT")
        assertEquals(listOf(Color.RED, Color.BLACK), listOf(colorAt(2), colorAt(8)))
        listOf("CENTER", "CENTER").forEach(driver::press)
        assertEquals(Color.RED, colorAt(8))
        focus("−", "LEFT")
        driver.press("CENTER")
        assertEquals(Color.BLACK, colorAt(8))
        listOf("RIGHT", "RIGHT", "CENTER", "LEFT").forEach(driver::press)
        assertEquals(Color.RED, colorAt(8))
        driver.press("CENTER")
        assertEquals(Color.BLACK, colorAt(8))
        focus("›", "RIGHT")
        driver.press("CENTER")
        assertEquals(Color.GREEN, colorAt(2))
        focus("‹", "LEFT")
        driver.press("CENTER")
        assertEquals(Color.RED, colorAt(2))
        await("gate.png", "BACK")
        assertEquals(listOf("gate.png"), driver.focusedTexts())

        // A text file: the built-in editor, chosen over the text app, edits and saves it.
        focus(context.getString(R.string.file_manager_downloads), "LEFT", "UP")
        await("$root/Download", "CENTER")
        focus("notes.txt", "RIGHT")
        open()
        await("Notes")
        await("Gate code changed", "CENTER")
        listOf("DOWN", "MOVE_END", "SPACE", "9").forEach(driver::press)
        focus(context.getString(R.string.internal_text_editor_save), "DOWN")
        driver.press("CENTER")
        assertEquals("Gate code changed 9", File(storage.root, "Download/notes.txt").readText())
        await(context.getString(R.string.file_manager_title), "BACK")
        assertEquals(listOf("notes.txt"), driver.focusedTexts())

        // An APK: first the permission to install from this app, then the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        focus("app-update.apk", "LEFT")
        open()
        val permission = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(driver.activity).receiveResult(permission, Activity.RESULT_OK, null)
        open()
        val installer = shadowOf(driver.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Another file: the PDF app gets it through the FileProvider.
        focus("manual.pdf", "RIGHT")
        open()
        val viewer = shadowOf(driver.activity).nextStartedActivity
        assertEquals("com.example.pdf", viewer.component!!.packageName)
        assertEquals("${context.packageName}.fileprovider", viewer.data!!.authority)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Videos: the built-in player with both videos in its playlist; Next, then the playlist.
        focus(context.getString(R.string.file_manager_videos), "LEFT", "LEFT", "DOWN")
        await("$root/Movies", "CENTER")
        focus("gate-night.mp4", "RIGHT")
        open()
        await(context.getString(R.string.file_manager_internal_video_player))
        await(context.getString(R.string.internal_video_playlist), "CENTER")
        assertTrue(driver.screenTexts().containsAll(listOf("gate-night.mp4", "yard-day.mp4")))
        focus(context.getString(R.string.internal_video_next), "RIGHT")
        driver.press("CENTER")
        focus(context.getString(R.string.internal_video_playlist), "RIGHT", "LEFT")
        driver.press("CENTER")
        assertEquals(listOf("yard-day.mp4"), driver.focusedTexts())
        await(context.getString(R.string.file_manager_title), "BACK")
        assertEquals(listOf("gate-night.mp4"), driver.focusedTexts())
    }

    @Test
    fun withoutStorageAccessItAsksForIt() {
        file("Documents/report.txt")
        openFiles(access = false)
        await(context.getString(R.string.file_manager_storage_access_required))
        assertFalse("Documents" in driver.screenTexts())
        // The all-files access screen opened on entry, and the user came back without access;
        // Grant access opens it again, and this time access is granted there.
        val entryRequest = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, entryRequest.action)
        shadowOf(driver.activity).receiveResult(entryRequest, Activity.RESULT_CANCELED, null)
        driver.press("RIGHT")
        focus(context.getString(R.string.file_manager_grant_access), "DOWN")
        driver.press("CENTER")
        val request = shadowOf(driver.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, request.action)
        setAllFilesAccess(context, AppOpsManager.MODE_ALLOWED)
        shadowOf(driver.activity).receiveResult(request, Activity.RESULT_OK, null)
        await("Documents")
    }
}
