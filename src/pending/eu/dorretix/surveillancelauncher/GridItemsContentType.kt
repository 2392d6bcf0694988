package eu.dorretix.surveillancelauncher

private class GridItemsContentType<in T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed and passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
