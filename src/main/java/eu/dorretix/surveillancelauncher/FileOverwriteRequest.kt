/*
 * Pairs a file operation request with a specific destination file.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class FileOverwriteRequest(val operation: FileOperationRequest, val destinationFile: File)
