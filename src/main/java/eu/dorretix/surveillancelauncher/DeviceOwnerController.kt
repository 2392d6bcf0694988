package eu.dorretix.surveillancelauncher

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * enforceLauncher and releaseLauncher do nothing unless this app is device owner.
 */
internal object DeviceOwnerController {
    const val ACTION_INSTALL_STATUS = "eu.dorretix.surveillancelauncher.action.DEVICE_OWNER_INSTALL_STATUS"

    private const val TAG = "DeviceOwner"
    private const val PREFERENCES_NAME = "device_owner_state"
    private const val KEY_HIDDEN_LAUNCHERS = "hidden_launcher_packages"

    /**
     * Home-capable system packages that are never hidden, so settings and setup stay reachable.
     */
    private val PROTECTED_PACKAGES = setOf(
        "android",
        "com.android.settings",
        "com.android.tv.settings",
        "com.android.provision",
        "com.google.android.setupwraith",
        "com.google.android.tungsten.setupwraith"
    )

    /**
     * Callback for the install in flight; cleared on success or once invoked on failure.
     */
    @Volatile
    private var installFailureListener: ((String?) -> Unit)? = null

    private fun devicePolicyManager(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun adminComponent(context: Context): ComponentName =
        ComponentName(context, SurveillanceDeviceAdminReceiver::class.java)

    fun isDeviceOwner(context: Context): Boolean {
        // Any exception is treated as not being device owner.
        return try {
            devicePolicyManager(context).isDeviceOwnerApp(context.packageName)
        } catch (_: Throwable) {
            false
        }
    }

    fun enforceLauncher(context: Context) {
        if (!isDeviceOwner(context)) return

        val dpm = devicePolicyManager(context)
        val admin = adminComponent(context)

        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }

        runCatching {
            // Points home at the activity alias; the preference persists until cleared in
            // releaseLauncher.
            dpm.addPersistentPreferredActivity(
                admin,
                homeFilter,
                ComponentName(context.packageName, "${context.packageName}.HomeLauncherAlias")
            )
        }.onFailure { throwable ->
            logDebug("HOME_PREFERRED_FAILED | ${throwable.javaClass.simpleName}")
        }

        // Merged with the stored set because hidden launchers no longer resolve as home, and
        // releaseLauncher must still unhide them.
        val hiddenCurrent = readHiddenLaunchers(context).toMutableSet()
        foreignLauncherPackages(context).forEach { packageName ->
            val hidden = runCatching {
                // Skips the call when already hidden; a throwing call counts as not hidden and the
                // package is not recorded.
                dpm.isApplicationHidden(admin, packageName) ||
                    dpm.setApplicationHidden(admin, packageName, true)
            }.getOrDefault(false)

            if (hidden) {
                hiddenCurrent += packageName
                logDebug("LAUNCHER_HIDDEN | package=$packageName")
            }
        }

        writeHiddenLaunchers(context, hiddenCurrent)
    }

    fun releaseLauncher(context: Context) {
        if (!isDeviceOwner(context)) return

        val dpm = devicePolicyManager(context)
        val admin = adminComponent(context)

        // Failure is ignored so unhiding below still runs.
        runCatching {
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        }

        readHiddenLaunchers(context).forEach { packageName ->
            runCatching {
                dpm.setApplicationHidden(admin, packageName, false)
            }
            logDebug("LAUNCHER_UNHIDDEN | package=$packageName")
        }

        // The stored set is cleared even if some unhide calls failed.
        writeHiddenLaunchers(context, emptySet())
    }

    fun installUpdateSilently(context: Context, apkFile: File, onFailure: (String?) -> Unit) {
        val packageInstaller = context.packageManager.packageInstaller
        // -1 means no session was created, so the catch abandons only a real session.
        var sessionId = -1
        try {
            val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // Limits the session to this app's own package.
                setAppPackageName(context.packageName)
            }
            sessionId = packageInstaller.createSession(parameters)
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0L, apkFile.length()).use { output ->
                    apkFile.inputStream().use { input -> input.copyTo(output) }
                    session.fsync(output)
                }
                // Set before commit so a failure status delivered to the receiver can reach this
                // caller.
                installFailureListener = onFailure
                val statusIntent = Intent(context, DeviceOwnerInstallStatusReceiver::class.java)
                    .setAction(ACTION_INSTALL_STATUS)
                // From Android S a PendingIntent must declare mutability; the installer adds
                // status extras, so it is mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                // The session id as request code keeps each install's status intent distinct.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
                session.commit(pendingIntent.intentSender)
            }
            logDebug("SILENT_INSTALL_COMMITTED | session=$sessionId")
        } catch (exception: Exception) {
            logDebug("SILENT_INSTALL_FAILED | ${exception.javaClass.simpleName}")
            runCatching {
                if (sessionId >= 0) packageInstaller.abandonSession(sessionId)
            }
            installFailureListener = null
            onFailure(exception.message)
        }
    }

    internal fun handleInstallStatus(context: Context, intent: Intent) {
        // A missing status is handled as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                logDebug("SILENT_INSTALL_SUCCESS")
                installFailureListener = null
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                logDebug("SILENT_INSTALL_USER_ACTION_REQUIRED")
                // The confirmation prompt is started from a non-activity context, which requires
                // NEW_TASK.
                @Suppress("DEPRECATION")
                val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                prompt?.let {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(it) }
                }
            }
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                logDebug("SILENT_INSTALL_STATUS_FAILURE | status=$status")
                // Read and cleared before invoking so the callback runs at most once.
                val listener = installFailureListener
                installFailureListener = null
                listener?.invoke(message)
            }
        }
    }

    private fun foreignLauncherPackages(context: Context): Set<String> {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Keeps only CATEGORY_DEFAULT activities, the ones eligible as home.
        val flags = PackageManager.MATCH_DEFAULT_ONLY
        val resolved = context.packageManager.queryIntentActivities(homeIntent, flags)
        return resolved
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it != context.packageName && it !in PROTECTED_PACKAGES }
            .toSet()
    }

    /**
     * Copied because a set returned by getStringSet must not be modified.
     */
    private fun readHiddenLaunchers(context: Context): Set<String> =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_HIDDEN_LAUNCHERS, emptySet())
            ?.toSet()
            .orEmpty()

    private fun writeHiddenLaunchers(context: Context, packages: Set<String>) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_HIDDEN_LAUNCHERS, packages)
            .apply()
    }

    private fun logDebug(@Suppress("UNUSED_PARAMETER") message: String) {
    }
}
