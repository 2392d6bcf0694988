package eu.dorretix.surveillancelauncher

/**
 * Adapts a per-item key to the index form; keys must be distinct, as lazy lists reject duplicates.
 */
internal class FileManagerItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
