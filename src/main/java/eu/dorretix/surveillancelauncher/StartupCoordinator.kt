/*
 * Runs a fixed sequence of startup checks and reports each stage through a progress callback. Four
 * local checks run in order, each under a timeout, and any failure becomes a warning string
 * instead of stopping the run. An update check through AppUpdateManager and a license check
 * through ServerApi come next, and they also record warnings when they fail. Each progress report
 * carries a snapshot of the warnings so far. The run ends with a 100 percent report whose status
 * depends on whether any warning was recorded.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import android.os.Build
import android.view.WindowManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class StartupCoordinator(private val context: Context) {

    /**
     * Must be called from a coroutine. The callback is invoked synchronously at each stage, and
     * the result holds the final progress, the last server failure reason and any update info.
     */
    internal suspend fun runChecks(onProgress: (StartupProgress) -> Unit): StartupRunResult {
        val warnings = mutableListOf<String>()
        // Each check only has to finish without throwing; its return value is discarded.
        val localChecks = listOf<suspend () -> Unit>(
            {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            },
            {
                context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("last_successful_start", System.currentTimeMillis())
                    .apply()
            },
            {
                val windowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Either branch only touches the display API to confirm it responds, and the value
                // it reads is discarded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    windowManager.currentWindowMetrics.bounds
                } else {
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay
                }
            },
            {
                val storage = context.filesDir
                if (!storage.exists() && !storage.mkdirs()) {
                    throw IllegalStateException(
                        context.getString(R.string.startup_storage_unavailable)
                    )
                }
            }
        )
        // Labels are matched to checks by index, so both lists must keep the same order and
        // length.
        val labels = listOf(
            context.getString(R.string.startup_check_installation),
            context.getString(R.string.startup_check_saved_state),
            context.getString(R.string.startup_check_display),
            context.getString(R.string.startup_check_local_storage)
        )

        // Each check reports twice, at 10 + index*20 before and 25 + index*20 after. For example,
        // index 2 gives 50 then 65, so the four checks span 10 to 85.
        localChecks.forEachIndexed { index, check ->
            onProgress(StartupProgress(labels[index], 10 + (index * 20), warnings.toList()))
            // runCatching also catches the timeout exception, so a check running past 2000 ms
            // becomes a warning like any other failure.
            runCatching { withTimeout(2_000) { check() } }
                .onFailure {
                    warnings += context.getString(
                        R.string.startup_check_warning_format,
                        labels[index],
                        context.getString(R.string.startup_check_unavailable)
                    )
                }
            delay(220)
            onProgress(StartupProgress(labels[index], 25 + (index * 20), warnings.toList()))
        }

        val updateLabel = context.getString(R.string.startup_check_update)
        onProgress(StartupProgress(updateLabel, 88, warnings.toList()))
        val updateManager = AppUpdateManager(context)
        // Holds only the latest server failure, so a license failure replaces an update failure.
        var failureReason: ServerFailureReason? = null
        val updateInfo = when (val response = updateManager.checkForUpdate()) {
            is ServerResult.Success -> response.value
            is ServerResult.Failure -> {
                failureReason = response.reason
                warnings += context.getString(
                    R.string.startup_check_warning_format,
                    updateLabel,
                    context.getString(R.string.startup_check_unavailable)
                )
                null
            }
        }

        onProgress(StartupProgress(updateLabel, 92, warnings.toList()))
        val licenseLabel = context.getString(R.string.startup_check_license)
        onProgress(StartupProgress(licenseLabel, 94, warnings.toList()))
        val licenseConfig = LicenseManager.initialize(context)
        when (
            val response = ServerApi.checkLicense(
                context,
                context.getString(R.string.app_name),
                licenseConfig.appId
            )
        ) {
            is ServerResult.Success -> {
                LicenseManager.applyServerResponse(context, response.value)
            }
            is ServerResult.Failure -> {
                failureReason = response.reason
                warnings += context.getString(
                    R.string.startup_check_warning_format,
                    licenseLabel,
                    context.getString(R.string.startup_check_unavailable)
                )
            }
        }

        onProgress(StartupProgress(licenseLabel, 98, warnings.toList()))
        val finalStatus = if (warnings.isEmpty()) {
            context.getString(R.string.startup_complete)
        } else {
            context.getString(R.string.startup_complete_limited)
        }
        val finalProgress = StartupProgress(finalStatus, 100, warnings.toList())
        onProgress(finalProgress)
        return StartupRunResult(finalProgress, failureReason, updateInfo)
    }
}
