/*
 * Bundles a file with its directory path and a list of resolved external app entries.
 */
package eu.dorretix.surveillancelauncher

import android.content.pm.ResolveInfo
import java.io.File

internal data class TextOpenChoiceRequest(
    val file: File,
    val directoryPath: String,
    val externalApps: List<ResolveInfo>
)
