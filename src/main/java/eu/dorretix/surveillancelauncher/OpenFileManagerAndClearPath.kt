/*
 * Switches the destination to the file manager and nulls the stored internal text file path,
 * without calling prepareDestination.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal suspend fun openFileManagerAndClearPath(
    destination: MutableState<SurveillanceDestination>,
    internalTextFilePath: MutableState<String?>
) {
    destination.value = SurveillanceDestination.FILE_MANAGER
    internalTextFilePath.value = null
}
