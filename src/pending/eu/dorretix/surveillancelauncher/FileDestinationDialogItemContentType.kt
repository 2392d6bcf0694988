package eu.dorretix.surveillancelauncher

import java.io.File

class FileDestinationDialogItemContentType(
    private val contentType: (File?) -> Any?,
    private val items: List<File>,
) : Function1<Int, Any?> {
    /**
     * Looks up the file at this position and returns the caller's content type; index must lie
     * within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
