/*
 * Recursively deletes one folder off the main thread and reports the result as a one-item batch.
 */
package eu.dorretix.surveillancelauncher

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFolderAction(
    folder: File,
    finishBatchOperation: (failedCount: Int, totalCount: Int, mutatedPaths: Set<String>) -> Unit,
) {
    val deleted = withContext(Dispatchers.IO) {
        runCatching { folder.deleteRecursively() }.getOrDefault(false)
    }
    // Success reports 0 of 1 failed with the folder's path; failure reports 1 of 1 with no paths.
    finishBatchOperation(if (deleted) 0 else 1, 1, if (deleted) setOf(folder.absolutePath) else emptySet())
}
