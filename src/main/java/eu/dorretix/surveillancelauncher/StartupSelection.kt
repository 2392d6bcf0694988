/*
 * Groups a list of connected cameras with a grid layout; as a data class, equality and copy cover
 * both fields.
 */
package eu.dorretix.surveillancelauncher

internal data class StartupSelection(
    val cameras: List<ConnectedCamera>,
    val gridLayout: CameraGridLayout
)
