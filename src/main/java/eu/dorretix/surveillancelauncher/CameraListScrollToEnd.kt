/*
 * Suspends while animating the given camera list's scroll state to its maxValue, the end of the
 * list.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.ScrollState

internal class CameraListScrollToEnd(
    private val cameraListScrollState: ScrollState,
) {
    suspend fun scrollToEnd() {
        cameraListScrollState.animateScrollTo(cameraListScrollState.maxValue)
    }
}
