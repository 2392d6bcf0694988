/*
 * Groups the source files, operation kind and target directory of one batch request.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class BatchFileOperationRequest(
    val sources: List<File>,
    val kind: FileOperationKind,
    val targetDirectory: File
)
