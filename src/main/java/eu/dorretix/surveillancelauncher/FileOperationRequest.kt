/*
 * Holds one file operation: its source file, kind and target directory.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class FileOperationRequest(val sourceFile: File, val kind: FileOperationKind, val targetDirectory: File)
