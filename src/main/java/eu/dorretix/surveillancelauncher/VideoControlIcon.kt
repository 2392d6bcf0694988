/*
 * Lists the five icons for video controls, previous through playlist.
 */
package eu.dorretix.surveillancelauncher

enum class VideoControlIcon {
    PREVIOUS,
    PLAY,
    PAUSE,
    NEXT,
    PLAYLIST
}
