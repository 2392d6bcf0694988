/*
 * Sets the download step in the shared state, starting progress at 0 if no state exists yet and
 * keeping the current progress otherwise.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal fun updateDownloadStep(
    appUpdateDownloadState: MutableState<AppUpdateDownloadState?>,
    step: AppUpdateDownloadStep
) {
    val current = appUpdateDownloadState.value
    appUpdateDownloadState.value =
            if (current ==
                            null
            ) {
                AppUpdateDownloadState(step = step, progress = 0f)
            } else {
                current.copy(step = step)
            }
}
