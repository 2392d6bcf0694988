/*
 * Reports a batch's failure count and the set of paths recorded as moved.
 */
package eu.dorretix.surveillancelauncher

data class BatchFileOperationResult(
    val failures: Int,
    val movedPaths: Set<String>
)
