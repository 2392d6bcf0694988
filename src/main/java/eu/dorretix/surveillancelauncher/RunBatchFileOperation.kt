/*
 * Forwards a batch request's sources, target directory and kind, plus the overwrite choice, to
 * performBatchFileOperation.
 */
package eu.dorretix.surveillancelauncher

internal suspend fun runBatchFileOperation(
    request: BatchFileOperationRequest,
    overwrite: Boolean
): BatchFileOperationResult {
    return performBatchFileOperation(
        request.sources,
        request.targetDirectory,
        request.kind,
        overwrite
    )
}
