package eu.dorretix.surveillancelauncher

/**
 * Returns null for every item, so no item gets its own key.
 */
private object GridItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
