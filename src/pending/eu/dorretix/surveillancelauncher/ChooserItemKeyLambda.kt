package eu.dorretix.surveillancelauncher

/**
 * Maps a list index to the caller's key for that app.
 */
private class ChooserItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
