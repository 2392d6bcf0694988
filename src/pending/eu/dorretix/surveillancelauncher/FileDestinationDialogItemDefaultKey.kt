package eu.dorretix.surveillancelauncher

object FileDestinationDialogItemDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores its input and returns null for every item.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
