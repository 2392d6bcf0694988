/*
 * Subclasses DeviceAdminReceiver without overriding anything, so every admin callback keeps the
 * platform's default behaviour.
 */
package eu.dorretix.surveillancelauncher

import android.app.admin.DeviceAdminReceiver

class SurveillanceDeviceAdminReceiver : DeviceAdminReceiver()
