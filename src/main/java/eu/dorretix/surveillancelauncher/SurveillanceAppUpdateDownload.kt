/*
 * Downloads and verifies an available update, reporting each step and progress value into
 * appUpdateDownloadState, then tries to install it. A device owner installs it silently. Otherwise
 * the system installer opens when package installs are permitted, or the unknown-sources settings
 * screen is launched through the given launcher. Any exception during these steps clears the
 * download state and pending file, stores an error message and, when the update dialog came from
 * startup, shows that dialog again.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun downloadAndInstallAppUpdate(
    appUpdateManager: AppUpdateManager,
    availableUpdate: AppUpdateInfo,
    context: Context,
    updateInstallSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appUpdateDownloadState: MutableState<AppUpdateDownloadState?>,
    pendingUpdateInstallFile: MutableState<File?>,
    appUpdateServerError: MutableState<String?>,
    appUpdateDialogFromStartup: MutableState<Boolean>,
    showAppUpdateAvailableDialog: MutableState<Boolean>
) {
    try {
        // Both callbacks report the current download state back to the UI.
        val installFile = appUpdateManager.downloadAndVerify(
            availableUpdate,
            { step -> updateDownloadStep(appUpdateDownloadState, step) },
            { progress -> updateDownloadProgress(appUpdateDownloadState, progress) }
        )
        // This is set before any branch, so when the unknown-sources settings screen is launched
        // below, this state still holds the verified file.
        pendingUpdateInstallFile.value = installFile

        if (DeviceOwnerController.isDeviceOwner(context.applicationContext)) {
            DeviceOwnerController.installUpdateSilently(context.applicationContext, installFile) { error ->
                appUpdateDownloadState.value = null
                pendingUpdateInstallFile.value = null
                appUpdateServerError.value = context.getString(R.string.app_update_silent_install_failed)
                if (appUpdateDialogFromStartup.value) {
                    showAppUpdateAvailableDialog.value = true
                }
            }
            // Returning here leaves the download state and pending file set; only the failure
            // callback above clears them on this path.
            return
        }

        if (appUpdateManager.canInstallPackages()) {
            if (appUpdateDialogFromStartup.value) {
                showAppUpdateAvailableDialog.value = true
            }
            appUpdateManager.openInstaller(installFile)
            appUpdateDownloadState.value = null
            pendingUpdateInstallFile.value = null
        } else {
            updateInstallSettingsLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }
    } catch (t: Exception) {
        appUpdateDownloadState.value = null
        pendingUpdateInstallFile.value = null
        // A null or blank exception message falls back to the localized download-failure text.
        appUpdateServerError.value = t.message?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.app_update_download_failed)
        if (appUpdateDialogFromStartup.value) {
            showAppUpdateAvailableDialog.value = true
        }
    }
}
