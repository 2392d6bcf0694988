package eu.dorretix.surveillancelauncher

internal class GridLayoutSelectAction(
    private val enabled: Boolean,
    private val selectedGroup: CameraGroup?,
    private val onGroupLayoutSelected: (String, CameraGridLayout) -> Unit,
    private val layout: CameraGridLayout,
    private val onLayoutSelected: (CameraGridLayout) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A selected group receives the layout by its id; with none, onLayoutSelected runs
        // instead.
        if (enabled) selectedGroup?.let { onGroupLayoutSelected(it.id, layout) } ?: onLayoutSelected(layout)
    }
}
