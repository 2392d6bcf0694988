package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Brings the state that destination shows up to date; the navigation helpers run it while the
 * transition covers the screen and switch the destination only after it has returned.
 */
internal suspend fun prepareDestination(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: SurveillanceDestination,
    cameraId: String? = null
) {
    val appContext = context.applicationContext
    isDefaultLauncher.value = SurveillancePreferences.isDefaultLauncher(appContext)
    when (destination) {
        SurveillanceDestination.APPS -> installedApps.value = loadInstalledApps(appContext)
        SurveillanceDestination.HOME,
        SurveillanceDestination.GROUP,
        SurveillanceDestination.SETTINGS,
        SurveillanceDestination.GRID_SELECTION ->
            startupSelection.value = SurveillancePreferences.readStartupSelection(appContext)
        SurveillanceDestination.FULLSCREEN -> {
            // The opened camera is checked again, so full screen knows which of its streams work.
            val selection = SurveillancePreferences.readStartupSelection(appContext)
            val checked = selection.cameras.firstOrNull { it.id == cameraId }
                ?.let { camera -> validateStoredCamera(camera, appContext, cameraValidator) }
            startupSelection.value = if (checked == null) {
                selection
            } else {
                selection.copy(cameras = selection.cameras.map { if (it.id == checked.id) checked else it })
            }
        }
        else -> Unit
    }
}
