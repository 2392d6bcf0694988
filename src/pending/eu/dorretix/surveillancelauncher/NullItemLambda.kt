package eu.dorretix.surveillancelauncher

/**
 * Returns null for any item, whatever is passed in.
 */
private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
