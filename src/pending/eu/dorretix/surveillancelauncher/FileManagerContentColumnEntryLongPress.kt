package eu.dorretix.surveillancelauncher

import java.io.File

/**
 * Hands the long-press callback only the entry's file, not the entry.
 */
internal class FileManagerContentColumnEntryLongPress(
    private val onEntryLongPressed: (File) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryLongPressed(entry.file)
    }
}
