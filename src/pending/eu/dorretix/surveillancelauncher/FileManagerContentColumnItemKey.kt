package eu.dorretix.surveillancelauncher

class FileManagerContentColumnItemKey(
    private val key: (FileManagerEntry) -> Any,
    private val items: List<FileManagerEntry>,
) : Function1<Int, Any> {
    /**
     * Returns the caller's key for the entry at this position; index must be in range.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
