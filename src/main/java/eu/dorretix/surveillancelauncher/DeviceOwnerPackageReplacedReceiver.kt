package eu.dorretix.surveillancelauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * After this app is updated, relaunches MainActivity, but only while it is device owner.
 */
class DeviceOwnerPackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED ||
            !DeviceOwnerController.isDeviceOwner(context)
        ) {
            return
        }

        // NEW_TASK is required to start an activity from a receiver context.
        val launchIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        runCatching { context.startActivity(launchIntent) }
    }
}
