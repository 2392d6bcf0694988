/*
 * Deletes a batch of files and folders off the main thread, then reports the outcome to a
 * callback.
 */
package eu.dorretix.surveillancelauncher

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFilesAction(
    files: List<File>,
    finishBatchOperation: (failedCount: Int, totalCount: Int, mutatedPaths: Set<String>) -> Unit,
) {
    val deletedPaths = withContext(Dispatchers.IO) {
        files
            .filter { file ->
                runCatching { if (file.isDirectory) file.deleteRecursively() else file.delete() }
                    .getOrDefault(false)
            }
            .map { it.absolutePath }
            .toSet()
    }
    // Example: with 5 files and 3 deleted, the callback gets 2 failed out of 5.
    finishBatchOperation(files.size - deletedPaths.size, files.size, deletedPaths)
}
