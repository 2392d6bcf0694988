package eu.dorretix.surveillancelauncher

/**
 * Picks sub or main stream for fullscreen view; only two choices.
 */
private enum class FullscreenStreamQuality { SUBSTREAM, MAINSTREAM }
