/*
 * Update check outcome: details of an available update, or the server's version code.
 */
package eu.dorretix.surveillancelauncher

internal sealed interface AppUpdateCheckResult {
    data class UpdateAvailable(val updateInfo: AppUpdateInfo) : AppUpdateCheckResult

    data class UpToDate(val serverVersionCode: Int) : AppUpdateCheckResult
}
