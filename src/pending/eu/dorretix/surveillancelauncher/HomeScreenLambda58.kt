package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the arguments of one homeScreenContent call so that it can be run again.
 */
class HomeScreenLambda58(
    private val cameras: List<ConnectedCamera>,
    private val title: String,
    private val onOpenMenu: () -> Unit,
    private val onOpenDoorbell: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onShowConnectedOnly: () -> Unit,
    private val onShowAllConfigured: (Boolean) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val default: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Order matters here. Four callbacks share the () -> Unit type, so swapping them compiles
        // silently.
        homeScreenContent(
            cameras, 
            title, 
            onOpenMenu, 
            onOpenDoorbell, 
            onOpenSettings, 
            onShowConnectedOnly, 
            onShowAllConfigured, 
            modifier, 
            changed, 
            default, 
            p1, 
            p2, 
        )
    }

}
