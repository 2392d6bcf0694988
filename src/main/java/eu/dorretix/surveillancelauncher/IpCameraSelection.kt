/*
 * Pairs one stream candidate with a display name and an inclusion flag that defaults to selected.
 */
package eu.dorretix.surveillancelauncher

internal data class IpCameraSelection(
    val candidate: IpCameraStreamCandidate,
    val selected: Boolean = true,
    val name: String
)
