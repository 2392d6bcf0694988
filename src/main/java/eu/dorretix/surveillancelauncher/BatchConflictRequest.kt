/*
 * Pairs a batch file operation request with its number of conflicts.
 */
package eu.dorretix.surveillancelauncher

internal data class BatchConflictRequest(
    val operation: BatchFileOperationRequest,
    val conflictCount: Int
)
