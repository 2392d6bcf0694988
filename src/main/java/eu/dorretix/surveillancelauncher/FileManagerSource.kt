/*
 * Holds one source: its id, kind, display label and an optional directory, which may be null.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

internal data class FileManagerSource(
    val id: String,
    val kind: FileManagerSourceKind,
    val label: String,
    val directory: File?
)
