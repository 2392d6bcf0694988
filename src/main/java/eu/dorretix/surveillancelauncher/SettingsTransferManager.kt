/*
 * Serialises the stored home grid layout, cameras and groups into one JSON document, and applies
 * such a document back through SurveillancePreferences and CameraGroupRepository. Export builds
 * the whole document first, then picks the target directory and writes it. Import reads, parses
 * and validates everything into local lists, and only after the last check does it write the grid,
 * append the cameras and merge the groups. Appended cameras get new ids, so the camera ids in
 * group layouts are remapped on import; the file's own camera ids serve only as keys for that
 * remapping. The failures the code checks for come back as SettingsTransferResult.Failure with a
 * reason rather than as exceptions.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.annotation.StringRes
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the home grid layout, the cameras and the camera groups to a JSON file in Downloads, and
 * reads such a file back. The file is plain JSON marked by FORMAT_MARKER and FORMAT_VERSION.
 * An import adds its cameras and groups to the stored ones and replaces the home grid layout.
 */
object SettingsTransferManager {
    /**
     * Export writes FORMAT_MARKER and FORMAT_VERSION, and import needs both to match exactly, so
     * any other version, a later one included, is rejected as INVALID_FORMAT.
     */
    private const val FORMAT_MARKER = "eu.dorretix.surveillancelauncher.settings"
    private const val FORMAT_VERSION = 1
    private const val KEY_FORMAT = "format"
    private const val KEY_VERSION = "version"
    /**
     * These key names and the camera and group field names below make up the file format, so
     * renaming one makes files written before the change fail import or lose that field.
     */
    private const val KEY_HOME_GRID_LAYOUT = "home_grid_layout"
    private const val KEY_CAMERAS = "cameras"
    private const val KEY_GROUPS = "groups"

    /**
     * Builds the document from the current stored state, then writes it as a new timestamped file.
     * Returns Success with the file name and the directory path, or Failure with FILE_UNAVAILABLE
     * or WRITE_FAILED.
     */
    fun exportSettings(context: Context): SettingsTransferResult {
        val document = JSONObject()
            .put(KEY_FORMAT, FORMAT_MARKER)
            .put(KEY_VERSION, FORMAT_VERSION)
            .put(KEY_HOME_GRID_LAYOUT, SurveillancePreferences.readStartupSelection(context).gridLayout.preferenceValue)
            .put(KEY_CAMERAS, JSONArray().apply {
                SurveillancePreferences.readConnectedCameras(context).forEach { put(cameraToJson(it)) }
            })
            .put(KEY_GROUPS, JSONArray().apply {
                CameraGroupRepository.readGroups(context).forEach { put(groupToJson(it)) }
            })

        // Downloads is one of the file manager's sources, so the file can be opened there to
        // import it again.
        val directory = runCatching {
            // runCatching turns an exception from the directory lookup into a null directory,
            // which the check below reports as FILE_UNAVAILABLE.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }.getOrNull()
        // The directory is accepted when storage is mounted and the directory exists or can be
        // created; because of the short-circuit, mkdirs runs only when isDirectory is false.
        if (
            directory == null ||
            Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED ||
            !(directory.isDirectory || directory.mkdirs())
        ) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.FILE_UNAVAILABLE)
        }
        // Locale.ROOT keeps the digits independent of the device language; the pattern gives year,
        // month and day, an underscore, then 24-hour time down to the second.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        val file = File(directory, "surveillance_settings_$timestamp.json")
        return try {
            // toString(2) indents each JSON level by two spaces; writeText creates the file or
            // replaces one of the same name.
            file.writeText(document.toString(2), Charsets.UTF_8)
            SettingsTransferResult.Success(fileName = file.name, storageLocation = directory.absolutePath)
        } catch (_: IOException) {
            SettingsTransferResult.Failure(SettingsTransferFailure.WRITE_FAILED)
        } catch (_: SecurityException) {
            SettingsTransferResult.Failure(SettingsTransferFailure.WRITE_FAILED)
        }
    }

    /**
     * Returns Failure for the first problem found, checked in this order: reading, JSON syntax,
     * marker and version, missing arrays, home grid, cameras, groups. On Success it reports how
     * many cameras were appended.
     */
    fun importSettings(context: Context, uri: Uri): SettingsTransferResult {
        val text = try {
            // openInputStream can return null, and that case is treated like a missing file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            } ?: return SettingsTransferResult.Failure(SettingsTransferFailure.FILE_UNAVAILABLE)
        } catch (_: FileNotFoundException) {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // IOException clause to map to FILE_UNAVAILABLE rather than READ_FAILED.
            return SettingsTransferResult.Failure(SettingsTransferFailure.FILE_UNAVAILABLE)
        } catch (_: SecurityException) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.FILE_UNAVAILABLE)
        } catch (_: IOException) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.READ_FAILED)
        }
        val document = try {
            // The top level must be a JSON object; an array or a bare value throws JSONException
            // here.
            JSONObject(text)
        } catch (_: JSONException) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_JSON)
        }
        // A missing key yields the defaults of optString and optInt, and neither matches, so a
        // file lacking either key fails here.
        if (document.optString(KEY_FORMAT) != FORMAT_MARKER || document.optInt(KEY_VERSION) != FORMAT_VERSION) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_FORMAT)
        }
        // optJSONArray is null both when the key is missing and when its value is not an array. An
        // empty array is accepted and imports nothing.
        val cameraArray = document.optJSONArray(KEY_CAMERAS)
        val groupArray = document.optJSONArray(KEY_GROUPS)
        if (cameraArray == null || groupArray == null) {
            return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_FORMAT)
        }
        val homeGridLayout = gridLayoutOrNull(document.optString(KEY_HOME_GRID_LAYOUT))
            ?: return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_GRID)

        // Everything is checked before anything is stored, so a broken file changes nothing.
        val cameras = (0 until cameraArray.length()).map { index ->
            cameraFromJson(cameraArray.opt(index))
                ?: return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_CAMERA)
        }
        // map is inline, so a return inside its lambda leaves importSettings itself with that
        // failure; the camera list above works the same way.
        val groups = (0 until groupArray.length()).map { index ->
            val item = groupArray.optJSONObject(index)
            // A group entry that is not an object, or whose trimmed name is blank, is reported as
            // INVALID_FORMAT, not as a grid or camera error.
            val name = item?.optString("name")?.trim().orEmpty()
            if (item == null || name.isBlank()) {
                return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_FORMAT)
            }
            val gridLayout = gridLayoutOrNull(item.optString("grid"))
                ?: return SettingsTransferResult.Failure(SettingsTransferFailure.INVALID_GRID)
            // Later code reads only name, gridLayout and layoutPages from this object; the stored
            // group keeps the id of the group found or created below.
            CameraGroup(id = "", name = name, gridLayout = gridLayout, layoutPages = layoutPagesFromJson(item.optJSONObject("layouts")))
        }

        // From here on the changes are written one after another: the home grid first, then the
        // cameras, then each group in file order.
        SurveillancePreferences.saveHomeGridLayout(context, homeGridLayout)
        // The returned count drives the id mapping below. zip pairs the file ids with the last
        // importedCount stored ids and stops at the shorter list, and toMap keeps the last pair
        // when a file id repeats. For example, file cameras A, B, C appended as x, y, z map A to
        // x, B to y and C to z.
        val importedCount = SurveillancePreferences.appendImportedCameras(context, cameras)
        // Imported cameras get new ids and are placed after the stored ones in file order, so the
        // last importedCount cameras map the file's ids to the new ones for the groups' slots.
        val newIds = SurveillancePreferences.readConnectedCameras(context).takeLast(importedCount).map { it.id }
        // Blank ids are left out, so blank slots stay blank.
        val idMap = cameras.map { it.id }.zip(newIds).toMap().filterKeys { it.isNotBlank() }
        // Group names are unique: a stored group of the same name takes the file's grid and tiles.
        groups.forEach { imported ->
            val created = CameraGroupRepository.readGroups(context).firstOrNull { it.name.equals(imported.name, ignoreCase = true) }
                ?: CameraGroupRepository.createGroup(context, imported.name)
            // Groups are read again on every pass, so a group created for an earlier file entry is
            // found by a later one whose name differs only in case, and the later entry's grid and
            // tiles win. A slot id that is missing from idMap becomes blank, so with the map above
            // a page [B, Q] is stored as [y, blank].
            CameraGroupRepository.saveGroup(
                context,
                created.copy(
                    gridLayout = imported.gridLayout,
                    layoutPages = imported.layoutPages.mapValues { (_, pages) ->
                        pages.map { page -> page.map { cameraId -> idMap[cameraId].orEmpty() } }
                    },
                ),
            )
        }
        // The count is the number of cameras that appendImportedCameras reports as stored, not the
        // length of the file's array.
        return SettingsTransferResult.Success(importedCameraCount = importedCount)
    }

    /**
     * Matches the preference string exactly and case-sensitively; a null result lets callers
     * report INVALID_GRID.
     */
    private fun gridLayoutOrNull(value: String): CameraGridLayout? =
        CameraGridLayout.entries.firstOrNull { it.preferenceValue == value }

    /**
     * Writes each field under the key that cameraFromJson reads back, so the two must change
     * together. The connection type is stored as its preference string.
     */
    private fun cameraToJson(camera: ConnectedCamera): JSONObject = JSONObject()
        .put("id", camera.id)
        .put("name", camera.name)
        .put("connection_type", camera.connectionType.preferenceValue)
        .put("reolink_uid", camera.reolinkUid)
        .put("ip_address", camera.ipAddress)
        .put("port", camera.port)
        .put("username", camera.username)
        .put("password", camera.password)
        .put("supports_onvif", camera.supportsOnvif)
        .put("supports_rtsp", camera.supportsRtsp)
        .put("onvif_service_url", camera.onvifServiceUrl)
        .put("main_stream_url", camera.mainStreamUrl)
        .put("sub_stream_url", camera.subStreamUrl)
        .put("main_stream_available", camera.mainStreamAvailable)
        .put("sub_stream_available", camera.subStreamAvailable)
        .put("prefer_main_stream", camera.preferMainStream)
        .put("show_name_in_views", camera.showNameInViews)
        .put("stream_profile_id", camera.streamProfileId)
        .put("manufacturer", camera.manufacturer)
        .put("model", camera.model)

    /**
     * Null for an entry that is not an object, lacks a name, has an unknown connection type or a
     * port that is not a number, or lacks the address its connection type needs (IP address for a
     * standard camera, UID for a Reolink camera).
     */
    private fun cameraFromJson(value: Any?): ConnectedCamera? {
        val item = value as? JSONObject ?: return null
        // The name is trimmed before the blank check, and the trimmed form is what gets stored.
        val name = item.optString("name").trim()
        val connectionType = CameraConnectionType.entries
            .firstOrNull { it.preferenceValue == item.optString("connection_type") } ?: return null
        // Only an integer JSON number passes the Int cast; a port written in quotes or with a
        // fractional part returns null.
        val port = item.opt("port") as? Int ?: return null
        // A missing boolean defaults to false, except supports_rtsp, which defaults to true.
        val camera = ConnectedCamera(
            id = item.optString("id"),
            name = name,
            connectionType = connectionType,
            reolinkUid = item.optString("reolink_uid"),
            ipAddress = item.optString("ip_address"),
            port = port,
            username = item.optString("username"),
            password = item.optString("password"),
            supportsOnvif = item.optBoolean("supports_onvif", false),
            supportsRtsp = item.optBoolean("supports_rtsp", true),
            onvifServiceUrl = item.optString("onvif_service_url"),
            mainStreamUrl = item.optString("main_stream_url"),
            subStreamUrl = item.optString("sub_stream_url"),
            mainStreamAvailable = item.optBoolean("main_stream_available", false),
            subStreamAvailable = item.optBoolean("sub_stream_available", false),
            preferMainStream = item.optBoolean("prefer_main_stream", false),
            showNameInViews = item.optBoolean("show_name_in_views", false),
            streamProfileId = item.optString("stream_profile_id"),
            manufacturer = item.optString("manufacturer"),
            model = item.optString("model"),
        )
        // The when is exhaustive over the connection types, so adding a type fails to compile
        // until its required address is chosen here.
        val address = when (connectionType) {
            CameraConnectionType.STANDARD -> camera.ipAddress
            CameraConnectionType.REOLINK_UID -> camera.reolinkUid
        }
        return camera.takeIf { name.isNotBlank() && address.isNotBlank() }
    }

    /**
     * Same shape as CameraGroupRepository stores: grid, then layout key to pages of camera ids.
     */
    private fun groupToJson(group: CameraGroup): JSONObject {
        val layouts = JSONObject()
        // Each page becomes an inner array of camera ids in slot order, so page and slot positions
        // survive the round trip.
        group.layoutPages.forEach { (layoutKey, pages) ->
            layouts.put(layoutKey, JSONArray().apply { pages.forEach { page -> put(JSONArray(page)) } })
        }
        // The group's id is not written, since import matches groups by name only.
        return JSONObject()
            .put("name", group.name)
            .put("grid", group.gridLayout.preferenceValue)
            .put("layouts", layouts)
    }

    /**
     * A null layouts object gives an empty map. A key whose value is not an array is skipped, a
     * page that is not an array becomes an empty page, and each slot is read with optString, so
     * the page and slot counts from the file are kept.
     */
    private fun layoutPagesFromJson(layouts: JSONObject?): Map<String, List<List<String>>> = buildMap {
        layouts?.keys()?.forEach { layoutKey ->
            val pages = layouts.optJSONArray(layoutKey) ?: return@forEach
            put(layoutKey, List(pages.length()) { pageIndex ->
                val page = pages.optJSONArray(pageIndex) ?: JSONArray()
                List(page.length()) { slotIndex -> page.optString(slotIndex) }
            })
        }
    }
}

/**
 * The message of each failure kind; the plain JSON file never gives DECRYPTION_FAILED.
 */
@StringRes
internal fun settingsTransferFailureMessage(reason: SettingsTransferFailure): Int = when (reason) {
    // The when is exhaustive, so a new SettingsTransferFailure constant fails to compile until it
    // gets a message here.
    SettingsTransferFailure.FILE_UNAVAILABLE -> R.string.settings_transfer_file_unavailable
    SettingsTransferFailure.READ_FAILED -> R.string.settings_import_read_failed
    SettingsTransferFailure.WRITE_FAILED -> R.string.settings_export_write_failed
    SettingsTransferFailure.INVALID_JSON -> R.string.settings_import_invalid_json
    SettingsTransferFailure.INVALID_FORMAT -> R.string.settings_import_invalid_format
    SettingsTransferFailure.INVALID_GRID -> R.string.settings_import_invalid_grid
    SettingsTransferFailure.INVALID_CAMERA -> R.string.settings_import_invalid_camera
    SettingsTransferFailure.DECRYPTION_FAILED -> R.string.settings_import_decryption_failed
}
