package eu.dorretix.surveillancelauncher

import java.io.File

/**
 * Same as the top-level long-press binding; passes only the file.
 */
internal class FileManagerContentColumnNestedEntryLongPress(
    private val onEntryLongPressed: (File) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryLongPressed(entry.file)
    }
}
