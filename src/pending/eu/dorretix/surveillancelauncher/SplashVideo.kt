package eu.dorretix.surveillancelauncher

/**
 * Private to this file; unlike the other holders, all three values must be supplied.
 */
private data class SplashVideo(
    val resource: Int,
    val width: Int,
    val height: Int
)
