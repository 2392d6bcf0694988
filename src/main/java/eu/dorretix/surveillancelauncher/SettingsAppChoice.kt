/*
 * Groups the display label and icon with the package, activity and intent action of one app
 * choice.
 */
package eu.dorretix.surveillancelauncher

import android.graphics.drawable.Drawable

internal data class SettingsAppChoice(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: Drawable,
    val intentAction: String,
)
