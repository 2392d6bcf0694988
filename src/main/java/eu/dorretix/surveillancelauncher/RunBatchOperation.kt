/*
 * Runs the batch file operation on the IO dispatcher, then passes its outcome to the callback back
 * on the calling coroutine's context.
 */
package eu.dorretix.surveillancelauncher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBatchOperation(
    finishBatchOperation: (Int, Int, Set<String>) -> Unit,
    request: BatchFileOperationRequest,
    overwrite: Boolean
) {
    val result = withContext(Dispatchers.IO) {
        runBatchFileOperation(request, overwrite)
    }
    // The callback receives the failure count, the total number of sources, and the moved paths
    // only for MOVE; every other kind gets an empty set.
    finishBatchOperation(
        result.failures,
        request.sources.size,
        if (request.kind == FileOperationKind.MOVE) {
            result.movedPaths
        } else {
            emptySet()
        }
    )
}
