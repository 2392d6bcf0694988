package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * Keeps a one-shot "force startup" flag across abnormal exits and relaunches MainActivity after an
 * uncaught exception.
 */
internal object CrashRecoveryManager {
    private const val PREFS_NAME = "crash_recovery"
    private const val KEY_FORCE_STARTUP = "force_startup"
    private const val KEY_LAST_HANDLED_EXIT_TIMESTAMP = "last_handled_exit_timestamp"

    private const val RESTART_REQUEST_CODE = 9107
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; system exit records older than one day are ignored.
     */
    private const val MAX_SYSTEM_EXIT_AGE_MS = 24L * 60L * 60L * 1000L

    private val installed = AtomicBoolean(false)

    fun install(context: Context) {
        val appContext = context.applicationContext
        // Only the first call installs the handler, so repeated calls never wrap the handler
        // around itself.
        if (!installed.compareAndSet(false, true)) {
            return
        }

        clearLegacyMessageState(appContext)
        recordRecentMainProcessCrash(appContext)

        // Captured before replacement so the previously installed handler still runs after ours.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Flag the next start as forced and schedule a relaunch before the process dies.
            runCatching {
                markForceStartup(appContext)
                scheduleCleanRestart(appContext)
            }

            // The previous handler is left to end the process; with none, the process is killed
            // here with exit code 10.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /**
     * Reads and clears the flag, so it is true for one call per recorded crash.
     */
    fun consumeForceStartup(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val forceStartup = prefs.getBoolean(KEY_FORCE_STARTUP, false)
        if (forceStartup) {
            prefs.edit().remove(KEY_FORCE_STARTUP).apply()
        }
        return forceStartup
    }

    fun markCleanExit(context: Context) {
        clearLegacyMessageState(context.applicationContext)
    }

    // Written at once: the process dies right after the handler, before an apply would reach disk.
    private fun markForceStartup(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FORCE_STARTUP, true)
            .commit()
    }

    private fun clearLegacyMessageState(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("pending_message")
            .remove("process_session_active")
            .apply()
    }

    private fun scheduleCleanRestart(context: Context) {
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
        // A fixed request code makes every crash reuse one pending intent instead of adding
        // another.
        val pendingIntent = PendingIntent.getActivity(
            context,
            RESTART_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Elapsed-realtime time ignores wall-clock changes; the launch fires about 700 ms later,
        // even in idle mode.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 700L,
            pendingIntent
        )
    }

    // Looks for a crash or ANR of the main process reported by the system since the last
    // handled one and, if found, forces the next startup.
    private fun recordRecentMainProcessCrash(context: Context) {
        // getHistoricalProcessExitReasons needs API 30; older devices rely only on the in-process
        // handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to 0, so on first run any recent qualifying exit counts.
        val lastHandledExitTimestamp = prefs.getLong(KEY_LAST_HANDLED_EXIT_TIMESTAMP, 0L)
        val now = System.currentTimeMillis()

        val latestExit = runCatching {
            // pid 0 asks for all processes of the package, at most 12 records.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 12)
                .asSequence()
                .filter { it.processName == context.packageName }
                .filter { it.timestamp > lastHandledExitTimestamp }
                .filter { now - it.timestamp in 0..MAX_SYSTEM_EXIT_AGE_MS }
                .filter {
                    it.reason == ApplicationExitInfo.REASON_CRASH ||
                        it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                        it.reason == ApplicationExitInfo.REASON_ANR
                }
                .maxByOrNull { it.timestamp }
        }.getOrNull() ?: return

        // Storing the timestamp makes each system-recorded exit force only one startup.
        prefs.edit()
            .putLong(KEY_LAST_HANDLED_EXIT_TIMESTAMP, latestExit.timestamp)
            .putBoolean(KEY_FORCE_STARTUP, true)
            .apply()
    }
}
