package eu.dorretix.surveillancelauncher

import java.io.File

/**
 * Hands the focus callback only the entry's file, not the entry.
 */
internal class FileManagerContentColumnEntryFocus(
    private val onEntryFocused: (File) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryFocused(entry.file)
    }
}
