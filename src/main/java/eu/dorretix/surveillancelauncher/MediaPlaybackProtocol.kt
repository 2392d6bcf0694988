/*
 * Shared constants for playback messaging, in two separate code groups: 1 to 5 and 101 to 104. The
 * key strings name bundle entries.
 */
package eu.dorretix.surveillancelauncher

/** Message codes, bundle keys and quality levels for media playback messaging. */
object MediaPlaybackProtocol {
    const val MSG_START_VLC = 1
    const val MSG_START_REOLINK = 2
    const val MSG_CONTINUE_REOLINK = 3
    const val MSG_STOP = 4
    const val MSG_RESIZE = 5

    const val MSG_READY = 101
    const val MSG_FAILED = 102
    const val MSG_ACTIVITY = 103
    const val MSG_REOLINK_LOCAL_IP = 104

    const val KEY_SURFACE = "surface"
    const val KEY_URL = "url"
    const val KEY_USERNAME = "username"
    const val KEY_PASSWORD = "password"
    const val KEY_QUALITY = "quality"
    const val KEY_UID = "uid"
    const val KEY_LOCAL_IP = "local_ip"
    const val KEY_WIDTH = "width"
    const val KEY_HEIGHT = "height"

    const val KEY_SESSION_ID = "session_id"

    /**
     * Values for KEY_QUALITY, where 0 selects the substream and 1 selects the mainstream.
     */
    const val QUALITY_SUBSTREAM = 0
    const val QUALITY_MAINSTREAM = 1
}
