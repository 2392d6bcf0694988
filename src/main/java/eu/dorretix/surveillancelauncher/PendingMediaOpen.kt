/*
 * Groups a selected file with its playlist, its index, a video flag and candidate external apps.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class PendingMediaOpen(
    val selectedFile: File,
    val playlist: List<File>,
    val selectedIndex: Int,
    val isVideo: Boolean,
    val externalApps: List<ExternalMediaApp>
)
