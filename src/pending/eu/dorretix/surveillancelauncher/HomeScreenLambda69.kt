package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import java.util.Date

/**
 * Holds the arguments of one systemUsageContent call so that it can be run again. changed,
 * changed1 and changed2 are forwarded unchanged.
 */
class HomeScreenLambda69(
    private val timeText: Date,
    private val batterySaverMode: Boolean,
    private val systemUsage: SystemUsageSnapshot,
    private val networkUsage: NetworkUsageSnapshot,
    private val connectedCount: Int,
    private val configuredCount: Int,
    private val onEnableBatterySaver: () -> Unit,
    private val onKeyboard: () -> Unit,
    private val modifier: Modifier,
    private val showFocusFrames: Boolean,
    private val clockFocusRequester: FocusRequester,
    private val batterySaverFocusRequester: FocusRequester,
    private val onFocusedElement: () -> Unit,
    private val onDebugTileKeyPass: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Positional order must match. Swapping the two counts, the two focus requesters or the
        // four () -> Unit callbacks would compile and go unnoticed.
        systemUsageContent(
            timeText, 
            batterySaverMode, 
            systemUsage, 
            networkUsage, 
            connectedCount, 
            configuredCount, 
            onEnableBatterySaver, 
            onKeyboard, 
            modifier, 
            showFocusFrames, 
            clockFocusRequester, 
            batterySaverFocusRequester, 
            onFocusedElement, 
            onDebugTileKeyPass, 
            changed, 
            changed1, 
            changed2, 
            p1, 
            p2, 
        )
    }

}
