/*
 * Holds what is needed to show and start one activity; the icon may be null.
 */
package eu.dorretix.surveillancelauncher

import android.content.Intent
import android.graphics.drawable.Drawable

data class InstalledApp(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: Drawable?,
    val launchIntent: Intent,
)
