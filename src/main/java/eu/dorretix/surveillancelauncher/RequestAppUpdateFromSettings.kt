/*
 * Runs an update check started from settings and turns its result into flags and data that drive
 * the update dialogs.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun requestAppUpdateFromSettings(
    appUpdateManager: AppUpdateManager,
    context: Context,
    appUpdateCheckingState: MutableState<Boolean>,
    appUpdateServerErrorState: MutableState<String?>,
    availableAppUpdateState: MutableState<AppUpdateInfo?>,
    showAppUpdateUpToDateDialogState: MutableState<Boolean>,
    appUpdateDialogFromStartupState: MutableState<Boolean>,
    showAppUpdateAvailableDialogState: MutableState<Boolean>
) {
    // Both branches clear the checking flag. A failure stores a message built by
    // `serverFailureMessage` and opens no dialog.
    when (val result = appUpdateManager.checkForUpdate()) {
        is ServerResult.Failure -> {
            appUpdateCheckingState.value = false
            appUpdateServerErrorState.value = serverFailureMessage(context, result.reason)
        }
        is ServerResult.Success -> {
            appUpdateCheckingState.value = false
            when (val updateResult = result.value) {
                is AppUpdateCheckResult.UpToDate -> {
                    // An up-to-date result clears any earlier update info before the up-to-date
                    // dialog is shown.
                    availableAppUpdateState.value = null
                    showAppUpdateUpToDateDialogState.value = true
                }
                is AppUpdateCheckResult.UpdateAvailable -> {
                    availableAppUpdateState.value = updateResult.updateInfo
                    // Marks the available-update dialog as opened from settings rather than at
                    // startup, then shows it with the new update info.
                    appUpdateDialogFromStartupState.value = false
                    showAppUpdateAvailableDialogState.value = true
                }
            }
        }
    }
}
