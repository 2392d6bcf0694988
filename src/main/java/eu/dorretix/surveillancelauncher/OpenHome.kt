/*
 * Two overloads open the home screen, and each runs prepareDestination for HOME before setting the
 * destination. The first also focuses a camera from the startup selection and bumps a reload
 * token. The second changes only the destination.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun openHome(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    focusedCameraId: MutableState<String?>,
    homeReloadToken: MutableIntState,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.HOME
    )
    // This reads the selection after prepareDestination has run. With cameras at positions 2 and
    // 0, the one at 0 is focused. An empty camera list gives null.
    focusedCameraId.value = startupSelection.value.cameras.sortedBy { it.position }.firstOrNull()?.id
    // The token is incremented on every call, so its value changes even when HOME is already the
    // destination.
    homeReloadToken.intValue += 1
    destination.value = SurveillanceDestination.HOME
}

internal suspend fun openHome(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>,
) {
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.HOME,
    )
    // Unlike the other overload, this leaves focus and the reload token untouched.
    destination.value = SurveillanceDestination.HOME
}
