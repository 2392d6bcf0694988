/*
 * Records download progress in the shared download state, clamped to the range 0 to 1.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal fun updateDownloadProgress(
    appUpdateDownloadState: MutableState<AppUpdateDownloadState?>,
    progress: Float
) {
    val current = appUpdateDownloadState.value
    appUpdateDownloadState.value =
            if (current ==
                            null
            ) {
                // With no state yet, a new DOWNLOADING state is created. For example, a progress
                // of 1.3 is stored as 1.0.
                AppUpdateDownloadState(
                        step = AppUpdateDownloadStep.DOWNLOADING,
                        progress =
                                progress.coerceIn(
                                        0f,
                                        1f
                                )
                )
            } else {
                // An existing state keeps its step, and only the progress changes.
                current.copy(progress = progress.coerceIn(0f, 1f))
            }
}
