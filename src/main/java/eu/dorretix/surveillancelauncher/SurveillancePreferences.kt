/*
 * Stores the launcher's settings in one private SharedPreferences file and manages the app's role
 * as a home launcher. Each camera is kept as an entry in a string set of ids plus one key per
 * field, named by a prefix followed by the id. readConnectedCameras rebuilds, sorts and renumbers
 * that list, and every add, import, update, move or remove starts from that read before writing
 * back. The camera writers are synchronized on this object so their read-then-write steps do not
 * interleave within the process. All writes use apply, so they take effect in memory at once and
 * reach disk in the background.
 */
package eu.dorretix.surveillancelauncher

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.UUID

/**
 * 554 is the standard RTSP port.
 */
const val DEFAULT_CAMERA_PORT = 554

object SurveillancePreferences {
    /**
     * Every getter and writer here opens this one file, so all keys below share a single
     * namespace.
     */
    private const val PREFERENCES_NAME = "surveillance_settings"
    /**
     * Read only when the id set is empty, to build placeholder cameras; removeAllConnectedCameras
     * sets it back to zero.
     */
    private const val KEY_CONNECTED_CAMERA_COUNT = "connected_camera_count"
    /**
     * A string set holding every camera id; a camera whose id is missing here is never read back,
     * even if its per-field keys still exist.
     */
    private const val KEY_CONNECTED_CAMERA_IDS = "connected_camera_ids"
    private const val KEY_HOME_GRID_LAYOUT = "home_grid_layout"
    private const val KEY_LAUNCHER_PROMPT_HANDLED = "launcher_prompt_handled"
    private const val KEY_SKIPPED_UPDATE_VERSION = "skipped_update_version"
    private const val KEY_RESTRICTED_MODE_NOTICE_CONFIRMED = "restricted_mode_notice_confirmed"
    /**
     * The per-camera prefixes are joined directly to the camera id, so an id of "abc" stores its
     * name under "camera_name_abc"; renaming a prefix orphans every value already saved under it.
     */
    private const val KEY_CAMERA_NAME_PREFIX = "camera_name_"
    private const val KEY_CAMERA_CONNECTION_TYPE_PREFIX = "camera_connection_type_"
    private const val KEY_CAMERA_REOLINK_UID_PREFIX = "camera_reolink_uid_"
    private const val KEY_CAMERA_IP_PREFIX = "camera_ip_"
    private const val KEY_CAMERA_PORT_PREFIX = "camera_port_"
    private const val KEY_CAMERA_USERNAME_PREFIX = "camera_username_"
    private const val KEY_CAMERA_PASSWORD_PREFIX = "camera_password_"
    private const val KEY_CAMERA_ONVIF_PREFIX = "camera_onvif_"
    private const val KEY_CAMERA_RTSP_PREFIX = "camera_rtsp_"
    private const val KEY_CAMERA_ONVIF_URL_PREFIX = "camera_onvif_url_"
    private const val KEY_CAMERA_MAIN_STREAM_PREFIX = "camera_main_stream_"
    private const val KEY_CAMERA_SUB_STREAM_PREFIX = "camera_sub_stream_"
    private const val KEY_CAMERA_MAIN_AVAILABLE_PREFIX = "camera_main_available_"
    private const val KEY_CAMERA_SUB_AVAILABLE_PREFIX = "camera_sub_available_"
    private const val KEY_CAMERA_PREFER_MAIN_PREFIX = "camera_prefer_main_"
    private const val KEY_CAMERA_SHOW_NAME_PREFIX = "camera_show_name_"
    private const val KEY_CAMERA_POSITION_PREFIX = "camera_position_"
    private const val KEY_CAMERA_PROFILE_ID_PREFIX = "camera_profile_id_"
    private const val KEY_CAMERA_MANUFACTURER_PREFIX = "camera_manufacturer_"
    private const val KEY_CAMERA_MODEL_PREFIX = "camera_model_"

    /**
     * Defaults to false until markRestrictedModeNoticeConfirmed has run once; no code here ever
     * sets it back to false.
     */
    fun isRestrictedModeNoticeConfirmed(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_RESTRICTED_MODE_NOTICE_CONFIRMED, false)
    }

    fun markRestrictedModeNoticeConfirmed(context: Context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RESTRICTED_MODE_NOTICE_CONFIRMED, true)
            .apply()
    }

    fun enforceRestrictedGridLayout(context: Context): Boolean {
        // Only the 1, 2 or 4 view layouts are allowed here; any other stored
        // layout is reset to four views. Returns true when a reset happened.
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The raw stored string, which may be null when never saved, is passed to
        // CameraGridLayout.fromPreference to be interpreted.
        val current = CameraGridLayout.fromPreference(preferences.getString(KEY_HOME_GRID_LAYOUT, null))
        if (current == CameraGridLayout.ONE || current == CameraGridLayout.TWO || current == CameraGridLayout.FOUR) {
            return false
        }
        preferences.edit().putString(KEY_HOME_GRID_LAYOUT, CameraGridLayout.FOUR.preferenceValue).apply()
        return true
    }

    /**
     * Bundles the sorted camera list with the saved home grid layout; calling it may also write
     * corrected positions, as readConnectedCameras does.
     */
    internal fun readStartupSelection(context: Context): StartupSelection {
        return StartupSelection(
            cameras = readConnectedCameras(context),
            gridLayout = CameraGridLayout.fromPreference(
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_HOME_GRID_LAYOUT, null),
            ),
        )
    }

    fun saveHomeGridLayout(context: Context, gridLayout: CameraGridLayout) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HOME_GRID_LAYOUT, gridLayout.preferenceValue)
            .apply()
    }

    /**
     * Ids are sorted as strings first, so the index used for fallback names and positions is
     * stable across reads whatever order the set returns.
     */
    fun readConnectedCameras(context: Context): List<ConnectedCamera> {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val persistedCameraIds = preferences.getStringSet(KEY_CONNECTED_CAMERA_IDS, emptySet())
            .orEmpty()
            .sorted()

        // Each field has its own default: port 554, RTSP support on, ONVIF and both stream flags
        // off, empty strings elsewhere, and a fallback position equal to the id's sorted index
        // plus one.
        val cameras = if (persistedCameraIds.isNotEmpty()) {
            persistedCameraIds.mapIndexed { index, cameraId ->
                val fallbackPosition = index + 1
                // The name is read with a localized default, and the elvis repeats that default
                // for the case where the stored value comes back null.
                ConnectedCamera(
                    id = cameraId,
                    name = preferences.getString(
                        KEY_CAMERA_NAME_PREFIX + cameraId,
                        context.getString(R.string.camera_default_name, fallbackPosition),
                    ) ?: context.getString(R.string.camera_default_name, fallbackPosition),
                    connectionType = CameraConnectionType.fromPreference(
                        preferences.getString(KEY_CAMERA_CONNECTION_TYPE_PREFIX + cameraId, null),
                    ),
                    reolinkUid = preferences.getString(KEY_CAMERA_REOLINK_UID_PREFIX + cameraId, "") ?: "",
                    ipAddress = preferences.getString(KEY_CAMERA_IP_PREFIX + cameraId, "") ?: "",
                    port = preferences.getInt(KEY_CAMERA_PORT_PREFIX + cameraId, DEFAULT_CAMERA_PORT),
                    username = preferences.getString(KEY_CAMERA_USERNAME_PREFIX + cameraId, "") ?: "",
                    password = preferences.getString(KEY_CAMERA_PASSWORD_PREFIX + cameraId, "") ?: "",
                    supportsOnvif = preferences.getBoolean(KEY_CAMERA_ONVIF_PREFIX + cameraId, false),
                    supportsRtsp = preferences.getBoolean(KEY_CAMERA_RTSP_PREFIX + cameraId, true),
                    onvifServiceUrl = preferences.getString(KEY_CAMERA_ONVIF_URL_PREFIX + cameraId, "") ?: "",
                    mainStreamUrl = preferences.getString(KEY_CAMERA_MAIN_STREAM_PREFIX + cameraId, "") ?: "",
                    subStreamUrl = preferences.getString(KEY_CAMERA_SUB_STREAM_PREFIX + cameraId, "") ?: "",
                    mainStreamAvailable = preferences.getBoolean(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + cameraId, false),
                    subStreamAvailable = preferences.getBoolean(KEY_CAMERA_SUB_AVAILABLE_PREFIX + cameraId, false),
                    preferMainStream = preferences.getBoolean(KEY_CAMERA_PREFER_MAIN_PREFIX + cameraId, false),
                    showNameInViews = preferences.getBoolean(KEY_CAMERA_SHOW_NAME_PREFIX + cameraId, false),
                    position = preferences.getInt(KEY_CAMERA_POSITION_PREFIX + cameraId, fallbackPosition),
                    streamProfileId = preferences.getString(KEY_CAMERA_PROFILE_ID_PREFIX + cameraId, "") ?: "",
                    manufacturer = preferences.getString(KEY_CAMERA_MANUFACTURER_PREFIX + cameraId, "") ?: "",
                    model = preferences.getString(KEY_CAMERA_MODEL_PREFIX + cameraId, "") ?: "",
                )
            }
        } else {
            // Falls back to a stored camera count, creating cameras with
            // generated ids and default names.
            val legacyCount = preferences.getInt(KEY_CONNECTED_CAMERA_COUNT, 0).coerceAtLeast(0)
            (1..legacyCount).map { position ->
                ConnectedCamera(
                    id = "camera_$position",
                    name = context.getString(R.string.camera_default_name, position),
                )
            }
        }

        // Positions below 1 count as 1 and ties are broken by id, then everything is renumbered
        // 1..n. For example, ids a, b, c stored at 0, 3 and 3 sort as a(1), b(3), c(3) and come
        // out as 1, 2 and 3.
        val sortedCameras = cameras
            .sortedWith(compareBy<ConnectedCamera> { it.position.coerceAtLeast(1) }.thenBy { it.id })
            .mapIndexed { index, camera -> camera.copy(position = index + 1) }

        // Positions are written back only when a stored value differs from the renumbered one,
        // with 0 standing in for a missing key, so placeholder and gap-filled cameras get
        // persisted positions and an already consistent store is not written.
        if (sortedCameras.any { preferences.getInt(KEY_CAMERA_POSITION_PREFIX + it.id, 0) != it.position }) {
            // All corrected positions go into one editor and are applied together.
            val editor = preferences.edit()
            sortedCameras.forEach { camera ->
                editor.putInt(KEY_CAMERA_POSITION_PREFIX + camera.id, camera.position)
            }
            editor.apply()
        }

        return sortedCameras
    }

    /**
     * Returns false for a Reolink camera with a blank UID or for a duplicate, and true once the
     * full set is written. A new camera always takes the position after the last existing one,
     * whatever position it arrived with.
     */
    @Synchronized
    fun addConnectedCamera(context: Context, camera: ConnectedCamera): Boolean {
        // A camera keeps its given id; a new one is generated only when the id
        // is blank. Duplicate checks compare host/port, stream URLs or the
        // Reolink UID rather than ids.
        val normalizedIp = camera.ipAddress.trim().lowercase(Locale.ROOT)
        // UIDs are stored in upper case and hosts in lower case, so later comparisons match
        // whatever case the user typed.
        val normalizedUid = camera.reolinkUid.trim().uppercase(Locale.ROOT)
        val existingCameras = readConnectedCameras(context)
        // The port is clamped into 1..65535, so 0 becomes 1 and 70000 becomes 65535.
        val normalizedCamera = camera.copy(
            id = camera.id.ifBlank { UUID.randomUUID().toString() },
            reolinkUid = normalizedUid,
            ipAddress = normalizedIp,
            port = camera.port.coerceIn(1, 65535),
            position = existingCameras.size + 1,
        )
        // This check runs after normalization, so a UID made only of spaces also counts as blank.
        if (normalizedCamera.connectionType == CameraConnectionType.REOLINK_UID && normalizedUid.isBlank()) {
            return false
        }
        val alreadyExists = existingCameras.any { existing ->
            when (normalizedCamera.connectionType) {
                // Reolink cameras are compared only with other Reolink cameras, by UID regardless
                // of case.
                CameraConnectionType.REOLINK_UID -> {
                    existing.connectionType == CameraConnectionType.REOLINK_UID &&
                        existing.reolinkUid.equals(normalizedUid, ignoreCase = true)
                }
                // Standard cameras are compared only with other standard cameras; a standard and a
                // Reolink camera never count as duplicates.
                CameraConnectionType.STANDARD -> {
                    if (existing.connectionType != CameraConnectionType.STANDARD) {
                        false
                    } else {
                        // The host is compared regardless of case and the port must match exactly,
                        // so the same host on ports 554 and 8554 counts as two cameras.
                        val sameHostAndPort = existing.ipAddress.equals(normalizedIp, ignoreCase = true) &&
                            existing.port == normalizedCamera.port
                        // When both cameras have stream URLs, they are the same
                        // camera only if they share a URL; otherwise host and
                        // port decide.
                        val existingUrls = listOf(existing.mainStreamUrl, existing.subStreamUrl)
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .toSet()
                        // URLs are trimmed and blank ones dropped, so a camera with only a sub
                        // stream URL still takes part in the URL comparison.
                        val candidateUrls = listOf(normalizedCamera.mainStreamUrl, normalizedCamera.subStreamUrl)
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .toSet()
                        // If both cameras list a URL, a shared URL makes a duplicate even on a
                        // different host, and different URLs allow the same host and port twice;
                        // host and port decide only when one side has no URLs.
                        if (existingUrls.isNotEmpty() && candidateUrls.isNotEmpty()) {
                            existingUrls.intersect(candidateUrls).isNotEmpty()
                        } else {
                            sameHostAndPort
                        }
                    }
                }
            }
        }
        if (alreadyExists) {
            return false
        }

        // Existing cameras are rewritten with their renumbered positions, so any gaps read earlier
        // are persisted in the same apply.
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Always persist the complete camera set, not just the new camera.
        val cameras = (existingCameras + normalizedCamera)
            .distinctBy { it.id }
        // distinctBy keeps the first entry for each id, so an existing camera takes precedence
        // over a candidate that reuses its id.
        val cameraIds = cameras.mapTo(mutableSetOf()) { it.id }.apply { add(normalizedCamera.id) }
        val editor = preferences.edit().putStringSet(KEY_CONNECTED_CAMERA_IDS, cameraIds)

        // The keys written here must match those read in readConnectedCameras,
        // updateConnectedCamera and both remove methods; a field added to one place needs adding
        // to all of them.
        cameras.forEach { savedCamera ->
            editor
                .putString(KEY_CAMERA_NAME_PREFIX + savedCamera.id, savedCamera.name)
                .putString(KEY_CAMERA_CONNECTION_TYPE_PREFIX + savedCamera.id, savedCamera.connectionType.preferenceValue)
                .putString(KEY_CAMERA_REOLINK_UID_PREFIX + savedCamera.id, savedCamera.reolinkUid)
                .putString(KEY_CAMERA_IP_PREFIX + savedCamera.id, savedCamera.ipAddress)
                .putInt(KEY_CAMERA_PORT_PREFIX + savedCamera.id, savedCamera.port)
                .putString(KEY_CAMERA_USERNAME_PREFIX + savedCamera.id, savedCamera.username)
                .putString(KEY_CAMERA_PASSWORD_PREFIX + savedCamera.id, savedCamera.password)
                .putBoolean(KEY_CAMERA_ONVIF_PREFIX + savedCamera.id, savedCamera.supportsOnvif)
                .putBoolean(KEY_CAMERA_RTSP_PREFIX + savedCamera.id, savedCamera.supportsRtsp)
                .putString(KEY_CAMERA_ONVIF_URL_PREFIX + savedCamera.id, savedCamera.onvifServiceUrl)
                .putString(KEY_CAMERA_MAIN_STREAM_PREFIX + savedCamera.id, savedCamera.mainStreamUrl)
                .putString(KEY_CAMERA_SUB_STREAM_PREFIX + savedCamera.id, savedCamera.subStreamUrl)
                .putBoolean(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + savedCamera.id, savedCamera.mainStreamAvailable)
                .putBoolean(KEY_CAMERA_SUB_AVAILABLE_PREFIX + savedCamera.id, savedCamera.subStreamAvailable)
                .putBoolean(KEY_CAMERA_PREFER_MAIN_PREFIX + savedCamera.id, savedCamera.preferMainStream)
                .putBoolean(KEY_CAMERA_SHOW_NAME_PREFIX + savedCamera.id, savedCamera.showNameInViews)
                .putInt(KEY_CAMERA_POSITION_PREFIX + savedCamera.id, savedCamera.position)
                .putString(KEY_CAMERA_PROFILE_ID_PREFIX + savedCamera.id, savedCamera.streamProfileId)
                .putString(KEY_CAMERA_MANUFACTURER_PREFIX + savedCamera.id, savedCamera.manufacturer)
                .putString(KEY_CAMERA_MODEL_PREFIX + savedCamera.id, savedCamera.model)
        }
        editor.apply()
        return true
    }

    /**
     * Adds every given camera without duplicate checks and returns how many were added; an empty
     * list writes nothing and returns 0.
     */
    @Synchronized
    fun appendImportedCameras(context: Context, cameras: List<ConnectedCamera>): Int {
        // Returning early avoids reading, and possibly rewriting, stored positions when there is
        // nothing to import.
        if (cameras.isEmpty()) return 0
        val existing = readConnectedCameras(context)
        // Each import receives a fresh random id, so incoming ids are ignored and importing the
        // same list twice stores it twice. Positions continue after the existing cameras: with 3
        // stored and 2 imported, the new ones get 4 and 5.
        val normalized = cameras.mapIndexed { index, camera ->
            camera.copy(
                id = UUID.randomUUID().toString(),
                reolinkUid = camera.reolinkUid.trim().uppercase(Locale.ROOT),
                ipAddress = camera.ipAddress.trim().lowercase(Locale.ROOT),
                port = camera.port.coerceIn(1, 65535),
                position = existing.size + index + 1,
            )
        }
        // Only the imported cameras' fields are written here; existing cameras keep their stored
        // values and are only listed again in the id set.
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val ids = (existing.map { it.id } + normalized.map { it.id }).toMutableSet()
        // The id set is replaced as a whole, made up of all existing ids plus the new ones.
        val editor = preferences.edit().putStringSet(KEY_CONNECTED_CAMERA_IDS, ids)
        // Uses the same key layout as addConnectedCamera, so imported cameras read back exactly
        // like added ones.
        normalized.forEach { savedCamera ->
            editor
                .putString(KEY_CAMERA_NAME_PREFIX + savedCamera.id, savedCamera.name)
                .putString(KEY_CAMERA_CONNECTION_TYPE_PREFIX + savedCamera.id, savedCamera.connectionType.preferenceValue)
                .putString(KEY_CAMERA_REOLINK_UID_PREFIX + savedCamera.id, savedCamera.reolinkUid)
                .putString(KEY_CAMERA_IP_PREFIX + savedCamera.id, savedCamera.ipAddress)
                .putInt(KEY_CAMERA_PORT_PREFIX + savedCamera.id, savedCamera.port)
                .putString(KEY_CAMERA_USERNAME_PREFIX + savedCamera.id, savedCamera.username)
                .putString(KEY_CAMERA_PASSWORD_PREFIX + savedCamera.id, savedCamera.password)
                .putBoolean(KEY_CAMERA_ONVIF_PREFIX + savedCamera.id, savedCamera.supportsOnvif)
                .putBoolean(KEY_CAMERA_RTSP_PREFIX + savedCamera.id, savedCamera.supportsRtsp)
                .putString(KEY_CAMERA_ONVIF_URL_PREFIX + savedCamera.id, savedCamera.onvifServiceUrl)
                .putString(KEY_CAMERA_MAIN_STREAM_PREFIX + savedCamera.id, savedCamera.mainStreamUrl)
                .putString(KEY_CAMERA_SUB_STREAM_PREFIX + savedCamera.id, savedCamera.subStreamUrl)
                .putBoolean(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + savedCamera.id, savedCamera.mainStreamAvailable)
                .putBoolean(KEY_CAMERA_SUB_AVAILABLE_PREFIX + savedCamera.id, savedCamera.subStreamAvailable)
                .putBoolean(KEY_CAMERA_PREFER_MAIN_PREFIX + savedCamera.id, savedCamera.preferMainStream)
                .putBoolean(KEY_CAMERA_SHOW_NAME_PREFIX + savedCamera.id, savedCamera.showNameInViews)
                .putInt(KEY_CAMERA_POSITION_PREFIX + savedCamera.id, savedCamera.position)
                .putString(KEY_CAMERA_PROFILE_ID_PREFIX + savedCamera.id, savedCamera.streamProfileId)
                .putString(KEY_CAMERA_MANUFACTURER_PREFIX + savedCamera.id, savedCamera.manufacturer)
                .putString(KEY_CAMERA_MODEL_PREFIX + savedCamera.id, savedCamera.model)
        }
        editor.apply()
        return normalized.size
    }

    /**
     * Returns false only for an unknown id; both flags default to false, so a call passes true for
     * whichever stream was reached.
     */
    @Synchronized
    fun markConnectedCameraStreamAvailable(
        context: Context,
        cameraId: String,
        mainStreamAvailable: Boolean = false,
        subStreamAvailable: Boolean = false,
    ): Boolean {
        // Availability flags are only ever switched on here, never off. An
        // unchanged camera is not written again.
        val camera = readConnectedCameras(context).firstOrNull { it.id == cameraId } ?: return false
        // OR-ing with the stored flag means a false argument can never clear a stream that was
        // already marked available.
        val updated = camera.copy(
            mainStreamAvailable = camera.mainStreamAvailable || mainStreamAvailable,
            subStreamAvailable = camera.subStreamAvailable || subStreamAvailable,
        )
        // Data class equality compares every field, so true is returned without writing when
        // neither flag changes.
        if (updated == camera) return true
        return updateConnectedCamera(context, updated)
    }

    /**
     * Returns false for an id that is not stored, true after writing; the id set and the other
     * cameras are left untouched.
     */
    @Synchronized
    fun updateConnectedCamera(context: Context, camera: ConnectedCamera): Boolean {
        // The camera keeps its id; only its stored fields are rewritten. A
        // non-positive position keeps the currently stored one.
        val existingCameras = readConnectedCameras(context)
        // Requiring an existing id stops this method from creating per-field keys that no id in
        // the set would point to.
        if (existingCameras.none { it.id == camera.id }) return false
        // Normalization matches addConnectedCamera, but no duplicate check runs, so an edit can
        // give two cameras the same host or UID.
        val normalized = camera.copy(
            reolinkUid = camera.reolinkUid.trim().uppercase(Locale.ROOT),
            ipAddress = camera.ipAddress.trim().lowercase(Locale.ROOT),
            port = camera.port.coerceIn(1, 65535),
            position = camera.position.takeIf { it > 0 } ?: existingCameras.first { it.id == camera.id }.position,
        )
        // Other cameras keep their positions, so a new position equal to another camera's produces
        // a tie, which the next readConnectedCameras resolves by id and renumbers.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CAMERA_NAME_PREFIX + normalized.id, normalized.name)
            .putString(KEY_CAMERA_CONNECTION_TYPE_PREFIX + normalized.id, normalized.connectionType.preferenceValue)
            .putString(KEY_CAMERA_REOLINK_UID_PREFIX + normalized.id, normalized.reolinkUid)
            .putString(KEY_CAMERA_IP_PREFIX + normalized.id, normalized.ipAddress)
            .putInt(KEY_CAMERA_PORT_PREFIX + normalized.id, normalized.port)
            .putString(KEY_CAMERA_USERNAME_PREFIX + normalized.id, normalized.username)
            .putString(KEY_CAMERA_PASSWORD_PREFIX + normalized.id, normalized.password)
            .putBoolean(KEY_CAMERA_ONVIF_PREFIX + normalized.id, normalized.supportsOnvif)
            .putBoolean(KEY_CAMERA_RTSP_PREFIX + normalized.id, normalized.supportsRtsp)
            .putString(KEY_CAMERA_ONVIF_URL_PREFIX + normalized.id, normalized.onvifServiceUrl)
            .putString(KEY_CAMERA_MAIN_STREAM_PREFIX + normalized.id, normalized.mainStreamUrl)
            .putString(KEY_CAMERA_SUB_STREAM_PREFIX + normalized.id, normalized.subStreamUrl)
            .putBoolean(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + normalized.id, normalized.mainStreamAvailable)
            .putBoolean(KEY_CAMERA_SUB_AVAILABLE_PREFIX + normalized.id, normalized.subStreamAvailable)
            .putBoolean(KEY_CAMERA_PREFER_MAIN_PREFIX + normalized.id, normalized.preferMainStream)
            .putBoolean(KEY_CAMERA_SHOW_NAME_PREFIX + normalized.id, normalized.showNameInViews)
            .putInt(KEY_CAMERA_POSITION_PREFIX + normalized.id, normalized.position)
            .putString(KEY_CAMERA_PROFILE_ID_PREFIX + normalized.id, normalized.streamProfileId)
            .putString(KEY_CAMERA_MANUFACTURER_PREFIX + normalized.id, normalized.manufacturer)
            .putString(KEY_CAMERA_MODEL_PREFIX + normalized.id, normalized.model)
            .apply()
        // Always true here; a failed disk write through apply is not reported back to the caller.
        return true
    }


    /**
     * Moves one camera to a 1-based position and shifts the others to close the gap; returns false
     * for an unknown id.
     */
    @Synchronized
    fun moveConnectedCamera(context: Context, cameraId: String, newPosition: Int): Boolean {
        // Only the positions change; every camera keeps its id and settings.
        val cameras = readConnectedCameras(context)
        val currentIndex = cameras.indexOfFirst { it.id == cameraId }
        if (currentIndex == -1) return false
        // Out-of-range targets are clamped: 0 or negative moves to the front and anything past the
        // end moves to the last slot.
        val targetIndex = (newPosition - 1).coerceIn(0, cameras.lastIndex)
        // Removing then inserting shifts the cameras in between. With A, B, C, D, moving D to
        // position 2 takes it out of index 3, inserts it at index 1, and gives A, D, B, C.
        val reordered = cameras.toMutableList()
        val moving = reordered.removeAt(currentIndex)
        reordered.add(targetIndex, moving)
        // Every camera is renumbered 1..n, so the stored positions stay gap-free after the move.
        val normalized = reordered.mapIndexed { index, camera -> camera.copy(position = index + 1) }
        // Only position keys are written; the id set and every other field stay as they were.
        val editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
        normalized.forEach { camera ->
            editor.putInt(KEY_CAMERA_POSITION_PREFIX + camera.id, camera.position)
        }
        editor.apply()
        return true
    }

    /**
     * Returns false when no camera is stored; otherwise deletes every camera and leaves the grid
     * layout, prompt flags and skipped version in place.
     */
    @Synchronized
    fun removeAllConnectedCameras(context: Context): Boolean {
        // Ids are taken from the read list, so cameras read back from the legacy count are
        // included, though they have only position keys to delete.
        val currentCameras = readConnectedCameras(context)
        if (currentCameras.isEmpty()) return false
        // The legacy count is zeroed together with the id set; otherwise the next read would find
        // an empty set and rebuild placeholder cameras from the count.
        val editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_CONNECTED_CAMERA_IDS, emptySet())
            .putInt(KEY_CONNECTED_CAMERA_COUNT, 0)
        // Each removal here must cover every prefix written by the add and update methods, or
        // stale values would linger under a removed id.
        currentCameras.forEach { camera ->
            val id = camera.id
            editor
                .remove(KEY_CAMERA_NAME_PREFIX + id)
                .remove(KEY_CAMERA_CONNECTION_TYPE_PREFIX + id)
                .remove(KEY_CAMERA_REOLINK_UID_PREFIX + id)
                .remove(KEY_CAMERA_IP_PREFIX + id)
                .remove(KEY_CAMERA_PORT_PREFIX + id)
                .remove(KEY_CAMERA_USERNAME_PREFIX + id)
                .remove(KEY_CAMERA_PASSWORD_PREFIX + id)
                .remove(KEY_CAMERA_ONVIF_PREFIX + id)
                .remove(KEY_CAMERA_RTSP_PREFIX + id)
                .remove(KEY_CAMERA_ONVIF_URL_PREFIX + id)
                .remove(KEY_CAMERA_MAIN_STREAM_PREFIX + id)
                .remove(KEY_CAMERA_SUB_STREAM_PREFIX + id)
                .remove(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + id)
                .remove(KEY_CAMERA_SUB_AVAILABLE_PREFIX + id)
                .remove(KEY_CAMERA_PREFER_MAIN_PREFIX + id)
                .remove(KEY_CAMERA_SHOW_NAME_PREFIX + id)
                .remove(KEY_CAMERA_POSITION_PREFIX + id)
                .remove(KEY_CAMERA_PROFILE_ID_PREFIX + id)
                .remove(KEY_CAMERA_MANUFACTURER_PREFIX + id)
                .remove(KEY_CAMERA_MODEL_PREFIX + id)
        }
        editor.apply()
        return true
    }

    /**
     * Deletes one camera's keys and renumbers the rest; returns false when the id is not stored.
     */
    @Synchronized
    fun removeConnectedCamera(context: Context, cameraId: String): Boolean {
        val currentCameras = readConnectedCameras(context)
        if (currentCameras.none { it.id == cameraId }) return false
        // Remaining cameras keep their order and close the gap: positions 1, 2 and 3 with the
        // second removed become 1 and 2.
        val cameras = currentCameras
            .filterNot { it.id == cameraId }
            .mapIndexed { index, camera -> camera.copy(position = index + 1) }
        val cameraIds = cameras.mapTo(mutableSetOf()) { it.id }
        // The removed camera's position key is deleted in the chain above, and only the remaining
        // cameras' positions are written below, so the two never touch the same key.
        val editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_CONNECTED_CAMERA_IDS, cameraIds)
            .remove(KEY_CAMERA_NAME_PREFIX + cameraId)
            .remove(KEY_CAMERA_CONNECTION_TYPE_PREFIX + cameraId)
            .remove(KEY_CAMERA_REOLINK_UID_PREFIX + cameraId)
            .remove(KEY_CAMERA_IP_PREFIX + cameraId)
            .remove(KEY_CAMERA_PORT_PREFIX + cameraId)
            .remove(KEY_CAMERA_USERNAME_PREFIX + cameraId)
            .remove(KEY_CAMERA_PASSWORD_PREFIX + cameraId)
            .remove(KEY_CAMERA_ONVIF_PREFIX + cameraId)
            .remove(KEY_CAMERA_RTSP_PREFIX + cameraId)
            .remove(KEY_CAMERA_ONVIF_URL_PREFIX + cameraId)
            .remove(KEY_CAMERA_MAIN_STREAM_PREFIX + cameraId)
            .remove(KEY_CAMERA_SUB_STREAM_PREFIX + cameraId)
            .remove(KEY_CAMERA_MAIN_AVAILABLE_PREFIX + cameraId)
            .remove(KEY_CAMERA_SUB_AVAILABLE_PREFIX + cameraId)
            .remove(KEY_CAMERA_PREFER_MAIN_PREFIX + cameraId)
            .remove(KEY_CAMERA_SHOW_NAME_PREFIX + cameraId)
            .remove(KEY_CAMERA_POSITION_PREFIX + cameraId)
            .remove(KEY_CAMERA_PROFILE_ID_PREFIX + cameraId)
            .remove(KEY_CAMERA_MANUFACTURER_PREFIX + cameraId)
            .remove(KEY_CAMERA_MODEL_PREFIX + cameraId)
        cameras.forEach { camera ->
            editor.putInt(KEY_CAMERA_POSITION_PREFIX + camera.id, camera.position)
        }
        editor.apply()
        return true
    }


    /**
     * Returns 0 when nothing was skipped, and negative stored values are clamped to 0.
     */
    fun skippedUpdateVersion(context: Context): Int {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SKIPPED_UPDATE_VERSION, 0)
            .coerceAtLeast(0)
    }

    /**
     * The version is clamped to 0 or more before saving, and a later call replaces the earlier
     * value rather than adding to it.
     */
    fun markUpdateVersionSkipped(context: Context, versionCode: Int) {
        // Startup update offers are suppressed up to and including this version.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SKIPPED_UPDATE_VERSION, versionCode.coerceAtLeast(0))
            .apply()
    }

    /**
     * Only versions strictly above the skipped one are offered: with 42 skipped, version 42 is not
     * offered at startup and version 43 is.
     */
    fun shouldOfferUpdateAtStartup(context: Context, versionCode: Int): Boolean {
        return versionCode > skippedUpdateVersion(context)
    }

    /**
     * Defaults to false, so the launcher prompt counts as pending until markLauncherPromptHandled
     * runs.
     */
    fun hasHandledLauncherPrompt(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_LAUNCHER_PROMPT_HANDLED, false)
    }

    fun markLauncherPromptHandled(context: Context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LAUNCHER_PROMPT_HANDLED, true)
            .apply()
    }

    /**
     * Turns on or off the activity alias HomeLauncherAlias, which in the manifest is the
     * component that declares the home entry; no preferences are touched here.
     */
    fun setHomeLauncherEnabled(context: Context, enabled: Boolean) {
        val component = ComponentName(
            context,
            "${context.packageName}.HomeLauncherAlias",
        )
        // The enabled-state constant chosen here is what gets compared below with the current
        // setting before any write.
        val newState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // A never-changed component reports COMPONENT_ENABLED_STATE_DEFAULT, which differs from
        // both values chosen above, so the first call always writes; repeat calls with the same
        // value skip the write.
        if (context.packageManager.getComponentEnabledSetting(component) != newState) {
            // DONT_KILL_APP asks the package manager not to stop the running app when the
            // component state changes.
            context.packageManager.setComponentEnabledSetting(
                component,
                newState,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    /**
     * Looks at the same alias component that setHomeLauncherEnabled toggles.
     */
    fun isHomeLauncherEnabled(context: Context): Boolean {
        val component = ComponentName(
            context,
            "${context.packageName}.HomeLauncherAlias",
        )
        // COMPONENT_ENABLED_STATE_DEFAULT is reported as enabled here, so before any runtime
        // change the answer is true.
        val state = context.packageManager.getComponentEnabledSetting(component)
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
    }

    /**
     * Opens the system home-app chooser when the device has one, otherwise the main settings
     * screen.
     */
    fun createHomeLauncherSelectionIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        // resolveActivity returns null when no installed activity handles the home settings
        // action, which is the case that triggers the fallback.
        if (intent.resolveActivity(context.packageManager) == null) {
            return Intent(Settings.ACTION_SETTINGS)
        }
        return intent
    }

    /**
     * RoleManager exists only from Android Q, so on older versions roleManager is null and only
     * the intent resolution below is used.
     */
    fun isDefaultLauncher(context: Context): Boolean {
        // Where the home role is available, RoleManager decides whether this
        // app is the current home app.
        val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)
        } else {
            null
        }
        if (roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
        ) {
            return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
        // Resolving the home intent with MATCH_DEFAULT_ONLY returns the activity that a HOME press
        // would open; when no default is chosen, the system chooser resolves instead, so the
        // package check below fails.
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(
            homeIntent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /**
     * The returned intent is only built here; the caller has to start it, and the role request
     * reports its result back to the activity that launched it.
     */
    fun createDefaultLauncherIntent(context: Context): Intent {
        // Requests the home role when it is available and not yet held;
        // otherwise opens the system home settings screen.
        val roleManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)
        } else {
            null
        }
        // When the role is already held, no role request is built and the home settings screen is
        // returned instead, just as on devices without the role.
        if (roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        ) {
            return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
        }
        // Uses the same fallback as createHomeLauncherSelectionIntent: the main settings screen
        // when no activity handles home settings.
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        if (intent.resolveActivity(context.packageManager) == null) {
            return Intent(Settings.ACTION_SETTINGS)
        }
        return intent
    }

}
