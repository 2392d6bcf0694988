package eu.dorretix.surveillancelauncher

class FileManagerContentColumnItemContentType(
    private val contentType: (FileManagerEntry?) -> Any?,
    private val items: List<FileManagerEntry>,
) : Function1<Int, Any?> {
    /**
     * Returns the caller's content type for the entry at this position; index must be in range.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
