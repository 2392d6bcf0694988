/*
 * Points the shared Compose destination state at the internal text editor, so code reading that
 * state recomposes.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal suspend fun openInternalTextEditor(
    destination: MutableState<SurveillanceDestination>
) {
    destination.value = SurveillanceDestination.INTERNAL_TEXT_EDITOR
}
