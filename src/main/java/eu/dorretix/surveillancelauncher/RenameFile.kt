/*
 * Moves a file to a new path and reports whether it worked as a Boolean.
 */
package eu.dorretix.surveillancelauncher

import java.io.File

/**
 * Any exception thrown by renameTo also yields false, the same as an ordinary failed rename.
 */
internal suspend fun renameFile(file: File, target: File): Boolean = runCatching { file.renameTo(target) }
    .getOrDefault(false)
