package eu.dorretix.surveillancelauncher

object FileManagerContentColumnItemDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores its input and returns null for every entry.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
