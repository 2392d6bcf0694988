package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one cameraSlotContent call so that it can be run again with a given
 * Composer and Int.
 */
class HomeScreenLambda45(
    private val camera: ConnectedCamera,
    private val hardwareDecodeEnabled: Boolean,
    private val onClose: (Boolean) -> Unit,
    private val onDoubleClick: (Boolean) -> Unit,
    private val modifier: Modifier,
    private val reolinkPtzActive: Boolean,
    private val captureReolinkShutter: Boolean?,
    private val slot: Int,
    private val compactControlsForScreenReader: Boolean,
    private val onCameraAssignmentPanelFocused: () -> Unit,
    private val onReolinkPtzActiveChanged: () -> Unit,
    private val onRemove: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Positional order must match cameraSlotContent. The three () -> Unit callbacks and the
        // adjacent Boolean flags would compile in any order but bind wrongly.
        cameraSlotContent(
            camera, 
            hardwareDecodeEnabled, 
            onClose, 
            onDoubleClick, 
            modifier, 
            reolinkPtzActive, 
            captureReolinkShutter, 
            slot, 
            compactControlsForScreenReader, 
            onCameraAssignmentPanelFocused, 
            onReolinkPtzActiveChanged, 
            onRemove, 
            changed, 
            changed1, 
            default, 
            p1, 
            p2, 
        )
    }

}
