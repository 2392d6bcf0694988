/*
 * Licence view built by LicenseManager.current; remaining trial is zero in full mode.
 */
package eu.dorretix.surveillancelauncher

data class LicenseSnapshot(
    val mode: LicenseMode,
    val firstLaunchTimestampMillis: Long,
    val remainingTrialMillis: Long,
    val appId: String,
    val fullVersionPrice: String?,
    val payUntil: String?,
)
