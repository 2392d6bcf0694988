package eu.dorretix.surveillancelauncher

/**
 * Binds one entry so the click handler receives that exact entry.
 */
internal class FileManagerContentColumnEntryClick(
    private val onEntryClicked: (FileManagerEntry) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryClicked(entry)
    }
}
