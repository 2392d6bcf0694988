package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one cameraGridContent call so that the call can be run again with a
 * given Composer and Int. changed, changed1 and default are passed through unchanged.
 */
class HomeScreenLambda27(
    private val layout: CameraGridLayout,
    private val cameras: List<ConnectedCamera?>,
    private val title: String,
    private val onAdd: (Int) -> Unit,
    private val onRemoveFromSlot: (Int) -> Unit,
    private val modifier: Modifier,
    private val fullscreenMode: Boolean,
    private val selectedCameraSlot: Int,
    private val captureFullscreenShutter: Boolean,
    private val onCameraAssignmentPanelFocused: (Boolean) -> Unit,
    private val onReolinkPtzActiveChanged: (Boolean) -> Unit,
    private val onFullscreenOverlayVisibleChanged: (Boolean) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Keep this exact order. Several Boolean and (Boolean) -> Unit parameters sit next to each
        // other, so a swap would still compile.
        cameraGridContent(
            layout, 
            cameras, 
            title, 
            onAdd, 
            onRemoveFromSlot, 
            modifier, 
            fullscreenMode, 
            selectedCameraSlot, 
            captureFullscreenShutter, 
            onCameraAssignmentPanelFocused, 
            onReolinkPtzActiveChanged, 
            onFullscreenOverlayVisibleChanged, 
            changed, 
            changed1, 
            default, 
            p1, 
            p2, 
        )
    }

}
