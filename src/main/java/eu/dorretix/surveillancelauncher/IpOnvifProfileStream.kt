/*
 * Holds one profile's token, name, resolution and stream URL, plus an optional channel key.
 */
package eu.dorretix.surveillancelauncher

internal data class IpOnvifProfileStream(
    val token: String,
    val name: String,
    val width: Long,
    val height: Long,
    val streamUrl: String,
    val channelKey: String?
) {
    /**
     * Width times height, so a 1920 by 1080 profile gives 2073600.
     */
    val pixelCount: Long get() = width * height
}
