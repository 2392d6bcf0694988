package eu.dorretix.surveillancelauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the PackageInstaller status of a silent update install and hands it to
 * DeviceOwnerController, which reports a failure to the waiting caller.
 */
class DeviceOwnerInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DeviceOwnerController.ACTION_INSTALL_STATUS) return
        DeviceOwnerController.handleInstallStatus(context, intent)
    }
}
