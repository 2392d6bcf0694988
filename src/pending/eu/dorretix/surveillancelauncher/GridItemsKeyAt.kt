package eu.dorretix.surveillancelauncher

private class GridItemsKeyAt<in T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
