/*
 * Keeps camera groups as one JSON array string in a private SharedPreferences file, next to the
 * active group id. Each mutating call reads the whole list, changes it and rewrites it, and these
 * calls are synchronized on this object so they do not interleave. Everything goes through
 * readGroups, so an entry it drops is invisible to every other method.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CameraGroupRepository {
    private const val KEY_ACTIVE_GROUP_ID = "active_group_id"
    private const val KEY_GROUPS = "groups"
    private const val PREFERENCES_NAME = "camera_groups"

    /**
     * A missing key or any parse exception yields an empty list. For example, layouts
     * {"k":[["x","y"],5]} becomes k mapped to [[x, y], []], because a page that is not an array
     * becomes an empty page.
     */
    fun readGroups(context: Context): List<CameraGroup> {
        val raw = context.getSharedPreferences(PREFERENCES_NAME, 0).getString(KEY_GROUPS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    // Items that are not objects, or that lack a non-blank id or name, are skipped
                    // instead of failing the whole read.
                    if (id.isNotBlank() && name.isNotBlank()) {
                        val layoutsObject = item.optJSONObject("layouts")
                        val layouts = buildMap {
                            if (layoutsObject != null) {
                                val keys = layoutsObject.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    layoutsObject.optJSONArray(key)?.let { pages ->
                                        val value = List(pages.length()) { pageIndex ->
                                            val pageArray = pages.optJSONArray(pageIndex)
                                            buildList {
                                                if (pageArray != null) {
                                                    for (slotIndex in 0 until pageArray.length()) add(pageArray.optString(slotIndex).orEmpty())
                                                }
                                            }
                                        }
                                        put(key, value)
                                    }
                                }
                            }
                        }
                        add(CameraGroup(id, name, CameraGridLayout.fromPreference(item.optString("grid")), layouts))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes the same shape that readGroups parses and replaces the whole stored array.
     */
    private fun writeGroups(context: Context, groups: List<CameraGroup>) {
        val array = JSONArray()
        groups.forEach { group ->
            val layouts = JSONObject()
            group.layoutPages.forEach { (layoutKey, pages) ->
                val pageArray = JSONArray()
                pages.forEach { slots -> pageArray.put(JSONArray().apply { slots.forEach { put(it) } }) }
                layouts.put(layoutKey, pageArray)
            }
            array.put(JSONObject().put("id", group.id).put("name", group.name).put("grid", group.gridLayout.preferenceValue).put("layouts", layouts))
        }
        context.getSharedPreferences(PREFERENCES_NAME, 0).edit().putString(KEY_GROUPS, array.toString()).apply()
    }

    /**
     * Compares trimmed, lowercased names. The excludedGroupId lets a group being renamed keep its
     * own name. Example: "  Garage " against a stored "garage" with another id gives DUPLICATE,
     * and null means the name is accepted.
     */
    fun validateName(context: Context, name: String, excludedGroupId: String? = null): CameraGroupNameProblem? {
        val candidate = name.trim()
        if (candidate.isBlank()) return CameraGroupNameProblem.EMPTY
        val normalized = candidate.lowercase()
        // The home entry's name is reserved and counts as taken.
        val reservedName = context.getString(R.string.drawer_home).trim().lowercase()
        if (normalized == reservedName || readGroups(context).any { it.id != excludedGroupId && it.name.trim().lowercase() == normalized }) {
            return CameraGroupNameProblem.DUPLICATE
        }
        return null
    }

    @Synchronized
    fun createGroup(context: Context, name: String): CameraGroup {
        // No name check happens here, so validateName has to run first to keep names unique and
        // non-blank.
        val group = CameraGroup(UUID.randomUUID().toString(), name.trim(), CameraGridLayout.FOUR)
        writeGroups(context, readGroups(context) + group)
        return group
    }

    @Synchronized
    fun saveGroup(context: Context, group: CameraGroup) {
        val groups = readGroups(context)
        // An unknown id is ignored, and an existing group is replaced in place, which keeps the
        // list order.
        if (groups.any { it.id == group.id }) writeGroups(context, groups.map { stored -> if (stored.id == group.id) group else stored })
    }

    @Synchronized
    fun renameGroup(context: Context, groupId: String, name: String) {
        // Calling saveGroup while holding the same monitor is allowed because JVM locks are
        // reentrant.
        readGroups(context).firstOrNull { it.id == groupId }?.let { saveGroup(context, it.copy(name = name.trim())) }
    }

    @Synchronized
    fun deleteGroup(context: Context, groupId: String) {
        val groups = readGroups(context).filterNot { it.id == groupId }
        writeGroups(context, groups)
        // This stops the active id from pointing at a removed group.
        if (readStoredActiveGroupId(context) == groupId) writeActiveGroupId(context, null)
    }

    private fun readStoredActiveGroupId(context: Context): String? =
        context.getSharedPreferences(PREFERENCES_NAME, 0).getString(
            KEY_ACTIVE_GROUP_ID,
            null
        )?.takeIf { it.isNotBlank() }

    /**
     * A stored id whose group no longer exists reads as null.
     */
    fun readActiveGroupId(context: Context): String? = readStoredActiveGroupId(context)
        ?.takeIf { storedId -> readGroups(context).any { it.id == storedId } }

    fun writeActiveGroupId(context: Context, groupId: String?) {
        context.getSharedPreferences(PREFERENCES_NAME, 0).edit().apply {
            // A null or blank id removes the key rather than storing an empty value.
            if (groupId.isNullOrBlank()) remove(KEY_ACTIVE_GROUP_ID) else putString(KEY_ACTIVE_GROUP_ID, groupId)
        }.apply()
    }
}
