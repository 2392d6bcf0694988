/*
 * Checks the file manager's helpers directly, without the drawer or the launcher's startup: single
 * and batch file operations, directory listing, entry styling and how a file is opened. Each test
 * builds its files in a fresh temporary folder. The batch and listing helpers are suspending, so
 * they run inside runBlocking and report through callbacks that the test captures into a Triple of
 * failed count, total count and the paths that succeeded. Opening is seen through which callback
 * fires and through the activities Robolectric records as started.
 */
package eu.dorretix.surveillancelauncher

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.Shadows.shadowOf

/** Name conflicts, batch results, hidden entries and where each kind of file opens. */
@RunWith(RobolectricTestRunner::class)
class FileManagerRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Creates any missing parent folders, so a nested path such as "a/clip.txt" can be written in
     * one call; the content defaults to the name.
     */
    private fun file(name: String, text: String = name) = File(temp.root, name).apply {
        parentFile!!.mkdirs()
        writeText(text)
    }

    @Test
    fun anExistingNameIsReplacedOnlyWithOverwrite() {
        val source = file("a/clip.txt", "new")
        val existing = file("b/clip.txt", "old")
        // Copying without overwrite onto an existing name fails and leaves the old content in
        // place.
        assertFalse(performFileOperation(source, existing, FileOperationKind.COPY, overwrite = false))
        assertEquals("old", existing.readText())
        assertTrue(performFileOperation(source, existing, FileOperationKind.MOVE, overwrite = true))
        assertEquals("new", existing.readText())
        assertFalse(source.exists())
    }

    @Test
    fun batchMoveSkipsConflictsAndCountsFailures() {
        val target = File(temp.root, "target").apply { mkdirs() }
        file("target/kept.txt", "old")
        val sources = listOf(file("kept.txt"), file("moved.txt"), File(temp.root, "missing.txt"), file("folder/inner.txt").parentFile!!)
        var report: Triple<Int, Int, Set<String>>? = null
        runBlocking {
            runBatchOperation({ failed, total, moved -> report = Triple(failed, total, moved) }, BatchFileOperationRequest(sources, FileOperationKind.MOVE, target), false)
        }
        // With the trailing false, the clash is skipped but not counted as a failure; only
        // missing.txt fails, giving 1 of 4, while moved.txt and the folder are reported as moved.
        assertEquals(Triple(1, 4, setOf(sources[1].absolutePath, sources[3].absolutePath)), report)
        assertEquals("old", File(target, "kept.txt").readText())
        assertTrue(File(target, "folder/inner.txt").exists())
    }

    @Test
    fun batchDeleteReportsFailuresOutOfTotal() {
        // The non-empty folder and plain.txt are deleted; missing.txt fails, giving 1 of 3.
        val files = listOf(file("folder/inner.txt").parentFile!!, file("plain.txt"), File(temp.root, "missing.txt"))
        var report: Triple<Int, Int, Set<String>>? = null
        runBlocking { deleteFilesAction(files) { failed, total, deleted -> report = Triple(failed, total, deleted) } }
        assertEquals(Triple(1, 3, setOf(files[0].absolutePath, files[1].absolutePath)), report)
        assertFalse(files[0].exists())
    }

    @Test
    fun dotFilesAreListedAfterFoldersAndDrawnDimmed() {
        val context = RuntimeEnvironment.getApplication()
        // A storage volume and all-files access, without which the listing is not attempted.
        ShadowEnvironment.addExternalDir(temp.root.absolutePath)
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        // Folders are written in lower and upper case to show that their order ignores case.
        file("b.txt"); file(".hidden"); file("Zeta/x.txt"); file("alpha/x.txt")
        val (readable, entries) = runBlocking { loadDirectoryEntries(temp.root) }
        assertTrue(readable)
        // "alpha" comes before "Zeta" although 'Z' sorts before 'a' by code point, and both
        // folders precede the files.
        assertEquals(listOf("alpha", "Zeta", ".hidden", "b.txt"), entries.map { it.file.name })
        // Only the dot-file is dimmed, to 0.8; ordinary entries keep full opacity.
        assertEquals(0.8f, hiddenEntryAlpha(entries[2].file))
        assertEquals(1f, hiddenEntryAlpha(entries[3].file))
    }

    @Test
    fun eachKindOfFileOpensInItsPlace() {
        // The extension check ignores case, so ".JPG" still counts as an image.
        assertEquals(FileManagerEntryVisual.IMAGE, fileManagerVisual(File("photo.JPG"), isDirectory = false))
        assertEquals(FileManagerEntryVisual.VIDEO, fileManagerVisual(File("clip.mp4"), isDirectory = false))
        assertEquals(FileManagerEntryVisual.FILE, fileManagerVisual(File("notes.txt"), isDirectory = false))

        val activity = Robolectric.setupActivity(Activity::class.java)
        val outcomes = mutableListOf<String>()
        fun open(name: String) = openFileFromManager(
            activity,
            file(name),
            onNoHandler = { outcomes += "none" },
            onOpenTextChoice = { outcomes += "text" },
            onInstallPermissionRequired = { outcomes += "permission" }
        )
        open("notes.txt")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // With installs from this app disallowed, an APK asks for that permission instead of
        // starting any activity.
        open("app.apk")
        assertEquals(listOf("text", "permission"), outcomes)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Each launch is wrapped, so the MIME type is read from the Intent carried in
        // EXTRA_INTENT.
        val types = listOf("app.apk", "manual.pdf").map { name ->
            open(name)
            shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type
        }
        assertEquals(listOf("application/vnd.android.package-archive", "application/pdf"), types)
        // Once installs are allowed, neither launch fires a callback, so the list is unchanged.
        assertEquals(listOf("text", "permission"), outcomes)
    }

    @Test
    fun aTextFileThatCannotBeReadOffersNoSaveOverIt() {
        val context = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { InternalTextEditorScreen(File(temp.root, "removed.txt").path) {} }
        val driver = AppDriver()
        assertTrue(driver.waitUntil(5_000) { context.getString(R.string.file_manager_cannot_open_file) in driver.screenTexts() })
        assertFalse(context.getString(R.string.internal_text_editor_save) in driver.screenTexts())
    }
}
