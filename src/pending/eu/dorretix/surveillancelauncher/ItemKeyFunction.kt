package eu.dorretix.surveillancelauncher

/**
 * Gives the caller's key for items[index]; an out-of-range index throws.
 */
private class ItemKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
