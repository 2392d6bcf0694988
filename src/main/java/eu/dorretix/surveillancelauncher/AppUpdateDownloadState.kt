/*
 * Snapshot of an update download: its current step and a progress value.
 */
package eu.dorretix.surveillancelauncher

internal data class AppUpdateDownloadState(
    val step: AppUpdateDownloadStep,
    val progress: Float
)
