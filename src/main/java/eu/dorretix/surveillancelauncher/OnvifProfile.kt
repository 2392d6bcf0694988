/*
 * pixelCount multiplies width by height, so 1920 by 1080 gives 2,073,600, and the default sizes
 * give zero.
 */
package eu.dorretix.surveillancelauncher

internal data class OnvifProfile(
    val token: String,
    val name: String = "",
    val sourceToken: String = "",
    val width: Long = 0L,
    val height: Long = 0L
) {
    val pixelCount: Long get() = width * height
}
