/*
 * Bundles a playlist of paths with a start index and directory path.
 */
package eu.dorretix.surveillancelauncher

internal data class InternalVideoNavigationRequest(
    val playlist: List<String>,
    val startIndex: Int,
    val directoryPath: String,
)
