package eu.dorretix.surveillancelauncher

/**
 * Adapts a per-item content type to the index form; index must be within items.
 */
internal class FileManagerItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
