package eu.dorretix.surveillancelauncher

/**
 * Pairs a batch file operation with the number of conflicts found.
 */
private data class BatchConflictRequest(
    val operation: BatchFileOperationRequest,
    val conflictCount: Int
)
