/*
 * Lists a directory's children, directories first and then by case-insensitive name, with a flag
 * that is false when the listing fails or is not allowed.
 */
package eu.dorretix.surveillancelauncher

import android.os.Build
import android.os.Environment
import java.io.File
import java.util.Locale

internal suspend fun loadDirectoryEntries(directory: File): Pair<Boolean, List<FileManagerEntry>> {
    return runCatching {
        when {
            // On Android 11 and later, listing needs all-files access; without it the call reports
            // failure.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() -> {
                false to emptyList()
            }
            else -> {
                val children = directory.listFiles()
                // Null means the path is not a directory or could not be read.
                if (children == null) {
                    false to emptyList()
                } else {
                    true to children
                        .map { FileManagerEntry(file = it, isDirectory = it.isDirectory) }
                        .sortedWith(
                            compareByDescending<FileManagerEntry> { it.isDirectory }
                                .thenBy { it.file.name.lowercase(Locale.ROOT) }
                        )
                }
            }
        }
    }.getOrElse {
        false to emptyList()
    }
}
