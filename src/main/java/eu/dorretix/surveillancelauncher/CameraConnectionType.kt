/*
 * Maps a stored connection-type string to its enum entry, falling back to STANDARD for null or
 * unknown values.
 */
package eu.dorretix.surveillancelauncher

enum class CameraConnectionType(val preferenceValue: String) {
    STANDARD("standard"),
    REOLINK_UID("reolink_uid");

    companion object {
        fun fromPreference(value: String?): CameraConnectionType =
            entries.firstOrNull { it.preferenceValue == value } ?: STANDARD
    }
}
