/*
 * Round-trips settings through SettingsTransferManager's export file and import, and feeds
 * hand-written JSON to import to check each failure reason. Data is seeded and read back through
 * SurveillancePreferences and CameraGroupRepository. clearSettings wipes both preference files
 * between export and import, so the import starts from empty stores. External storage is mounted
 * before each test because export writes there.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/** Export then import of the settings file, and a broken file that must change nothing. */
@RunWith(RobolectricTestRunner::class)
class SettingsTransferManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Export needs mounted external storage; the last test removes it to check the failure.
     */
    @Before
    fun mountStorage() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    /**
     * commit writes synchronously, so the import that follows sees empty stores.
     */
    private fun clearSettings() = listOf("surveillance_settings", "camera_groups").forEach {
        context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun exportThenImportRestoresGridCamerasAndGroups() {
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("1", "Gate", ipAddress = "127.0.0.1", password = "pw"))
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("2", "Yard", connectionType = CameraConnectionType.REOLINK_UID, reolinkUid = "ABCDEFGH12"))
        SurveillancePreferences.saveHomeGridLayout(context, CameraGridLayout.SIX)
        val group = CameraGroupRepository.createGroup(context, "Outside")
        // The camera with id "2" is assigned to page 0, index 3; after import that slot must hold
        // the imported camera's id.
        CameraGroupRepository.saveGroup(context, group.assign(0, 3, "2"))

        val exported = SettingsTransferManager.exportSettings(context) as SettingsTransferResult.Success
        clearSettings()
        // The file path is built from storageLocation and fileName, both taken from the export
        // result.
        val imported = SettingsTransferManager.importSettings(context, Uri.fromFile(File(exported.storageLocation, exported.fileName!!)))

        assertEquals(SettingsTransferResult.Success(importedCameraCount = 2), imported)
        val selection = SurveillancePreferences.readStartupSelection(context)
        assertEquals(CameraGridLayout.SIX, selection.gridLayout)
        assertEquals(listOf("Gate", "Yard"), selection.cameras.map { it.name })
        // The password survives the round trip.
        assertEquals("pw", selection.cameras[0].password)
        val restored = CameraGroupRepository.readGroups(context).single()
        assertEquals("Outside", restored.name)
        // The slot is compared with the id read back after import, not with the original "2".
        assertEquals(listOf("", "", "", selection.cameras[1].id), restored.pages[0])
    }

    @Test
    fun invalidCameraRejectsTheWholeFile() {
        // The second camera has no ip_address, and that single bad entry makes the whole import
        // fail.
        val file = File(context.cacheDir, "broken.json")
        file.writeText(
            """{"format":"eu.dorretix.surveillancelauncher.settings","version":1,"home_grid_layout":"2x3","groups":[],
              "cameras":[{"name":"Gate","connection_type":"standard","ip_address":"127.0.0.1","port":554},
                         {"name":"Yard","connection_type":"standard","port":554}]}"""
        )
        val result = SettingsTransferManager.importSettings(context, Uri.fromFile(file))
        assertEquals(SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_CAMERA), result)
        // Nothing from the file is applied: no cameras are stored, and the grid stays at FOUR,
        // which this test never set.
        assertTrue(SurveillancePreferences.readConnectedCameras(context).isEmpty())
        assertEquals(CameraGridLayout.FOUR, SurveillancePreferences.readStartupSelection(context).gridLayout)
    }

    @Test
    fun brokenFilesAndMissingStorageGiveTheirReason() {
        // A null text leaves the file deleted, so import meets a missing file.
        fun import(text: String?): SettingsTransferResult {
            val file = File(context.cacheDir, "settings.json").apply { delete() }
            text?.let { file.writeText(it) }
            return SettingsTransferManager.importSettings(context, Uri.fromFile(file))
        }
        val head = """{"format":"eu.dorretix.surveillancelauncher.settings","version":"""
        // The inputs, in order: no file, truncated JSON, version 2, and the unknown grid 5x5.
        val reasons = listOf(
            null,
            """{"format":""",
            head + """2,"home_grid_layout":"2x2","groups":[],"cameras":[]}""",
            head + """1,"home_grid_layout":"5x5","groups":[],"cameras":[]}""",
        ).map { (import(it) as SettingsTransferResult.Failure).reason }
        assertEquals(
            listOf(SettingsTransferFailure.FILE_UNAVAILABLE, SettingsTransferFailure.INVALID_JSON, SettingsTransferFailure.INVALID_FORMAT, SettingsTransferFailure.INVALID_GRID),
            reasons,
        )
        // With storage removed, export itself fails with FILE_UNAVAILABLE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertEquals(SettingsTransferResult.Failure(SettingsTransferFailure.FILE_UNAVAILABLE), SettingsTransferManager.exportSettings(context))
    }

    @Test
    fun importedGroupReplacesTheTilesOfTheStoredGroupOfItsName() {
        SurveillancePreferences.addConnectedCamera(context, ConnectedCamera("1", "Gate", ipAddress = "127.0.0.1"))
        CameraGroupRepository.saveGroup(context, CameraGroupRepository.createGroup(context, "Outside").assign(0, 1, "1"))
        val exported = SettingsTransferManager.exportSettings(context) as SettingsTransferResult.Success
        // The import runs on top of the existing data, so the camera list gains a second Gate.
        SettingsTransferManager.importSettings(context, Uri.fromFile(File(exported.storageLocation, exported.fileName!!)))

        // Index 1 is the imported camera, placed after the one added at the start.
        val imported = SurveillancePreferences.readConnectedCameras(context)[1]
        assertEquals(listOf("Outside"), CameraGroupRepository.readGroups(context).map { it.name })
        // The group is still the only one with its name, and index 1 of its first page now points
        // at the imported camera.
        assertEquals(listOf("", imported.id, "", ""), CameraGroupRepository.readGroups(context).single().pages[0])
    }
}
