/*
 * Runs the suspending prepareDestination for PURCHASE_WEB and only afterwards sets the shared
 * destination, so an exception from preparation leaves the current destination unchanged.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openPurchaseWeb(
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>
) {
    prepareDestination(context, isDefaultLauncher, installedApps, cameraValidator, startupSelection, SurveillanceDestination.PURCHASE_WEB)
    destination.value = SurveillanceDestination.PURCHASE_WEB
}
