package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.MutableState

internal class GridLayoutFocusAction(
    private val enabled: Boolean,
    private val layout: CameraGridLayout,
    private val lastFocusedLayout: MutableState<CameraGridLayout>,
) : () -> Unit {
    override fun invoke() {
        // Disabled cards never become the remembered last-focused layout.
        if (enabled) lastFocusedLayout.value = layout
    }
}
