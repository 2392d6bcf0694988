/*
 * Points the shared Compose destination state at the internal video player, so code reading that
 * state recomposes.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal suspend fun openInternalVideoPlayer(
    destination: MutableState<SurveillanceDestination>
) {
    destination.value = SurveillanceDestination.INTERNAL_VIDEO_PLAYER
}
