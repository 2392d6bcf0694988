package eu.dorretix.surveillancelauncher

import java.io.File

class FileDestinationDialogItemKey(
    private val key: (File) -> Any,
    private val items: List<File>,
) : Function1<Int, Any> {
    /**
     * Looks up the file at this position and returns the caller's key; index must lie within
     * items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
