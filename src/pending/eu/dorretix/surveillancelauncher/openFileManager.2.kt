package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal suspend fun openFileManager(
    destination: MutableState<SurveillanceDestination>,
    internalVideoRequest: MutableState<InternalVideoNavigationRequest?>
) {
    destination.value = SurveillanceDestination.FILE_MANAGER
    // Drops any pending internal video request when the file manager opens.
    internalVideoRequest.value = null
}
