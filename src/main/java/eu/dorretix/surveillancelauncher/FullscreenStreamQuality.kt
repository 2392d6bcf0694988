/*
 * Lists the two stream choices for fullscreen: SUBSTREAM and MAINSTREAM.
 */
package eu.dorretix.surveillancelauncher

internal enum class FullscreenStreamQuality { SUBSTREAM, MAINSTREAM }
