package eu.dorretix.surveillancelauncher

/**
 * Binds one source to the selection callback, giving each row its own click.
 */
internal class `SourceSelectedClick`(private val onSourceSelected: (FileManagerSource) -> Unit, private val source: FileManagerSource) : () -> Unit {
            override fun invoke() {
    onSourceSelected(source)
}
        }
