/*
 * Pairs a file with a directory flag stored beside it.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class FileManagerEntry(
    val file: File,
    val isDirectory: Boolean
)
