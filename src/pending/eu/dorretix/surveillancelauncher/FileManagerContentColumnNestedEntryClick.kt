package eu.dorretix.surveillancelauncher

/**
 * Same as the top-level click binding, used for nested entries.
 */
internal class FileManagerContentColumnNestedEntryClick(
    private val onEntryClicked: (FileManagerEntry) -> Unit,
    private val entry: FileManagerEntry,
) : Function0<Unit> {
    override operator fun invoke() {
        onEntryClicked(entry)
    }
}
