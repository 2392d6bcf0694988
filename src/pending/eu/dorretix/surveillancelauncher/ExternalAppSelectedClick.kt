package eu.dorretix.surveillancelauncher

/**
 * Binds one app to the selection callback, giving each row its own click.
 */
internal class `ExternalAppSelectedClick`(private val onExternalSelected: (ExternalMediaApp) -> Unit, private val app: ExternalMediaApp) : () -> Unit {
            override fun invoke() {
    onExternalSelected(app)
}
        }
