package eu.dorretix.surveillancelauncher

/**
 * Returns null for any input, so every item reports the same content type.
 */
internal class FileManagerNullContentType : (Any?) -> Nothing? {
    override fun invoke(entry: Any?): Nothing? = null
}
