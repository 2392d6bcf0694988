/*
 * Pairs startup progress with an optional server failure reason and update check result, both null
 * unless given.
 */
package eu.dorretix.surveillancelauncher

internal data class StartupRunResult(
    val progress: StartupProgress,
    val serverFailureReason: ServerFailureReason? = null,
    val updateCheckResult: AppUpdateCheckResult? = null
)
