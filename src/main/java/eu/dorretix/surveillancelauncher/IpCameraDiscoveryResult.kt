/*
 * Carries a discovery outcome; the defaults give an empty result with no authentication need and
 * no problem.
 */
package eu.dorretix.surveillancelauncher

data class IpCameraDiscoveryResult(
    val cameras: List<IpCameraStreamCandidate> = emptyList(),
    val authenticationRequired: Boolean = false,
    val problem: CameraProblem = CameraProblem.NONE
)
