package eu.dorretix.surveillancelauncher

/**
 * Maps a list index to the content type of that app.
 */
private class ChooserItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
