package eu.dorretix.surveillancelauncher

import java.io.File

/**
 * Same as the top-level focus binding; passes only the file.
 */
internal class FileManagerContentColumnNestedEntryFocus(
    private val onEntryFocused: (File) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryFocused(entry.file)
    }
}
