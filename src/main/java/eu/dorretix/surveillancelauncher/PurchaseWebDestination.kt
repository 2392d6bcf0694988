/*
 * Prepares the purchase web destination through prepareDestination and only then sets
 * destinationState to PURCHASE_WEB, leaving camera focus, fullscreen state and any reload token
 * untouched.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun purchaseWebDestination(context: Context,
                                           isDefaultLauncherState: MutableState<Boolean>,
                                           installedAppsState: MutableState<List<InstalledApp>>,
                                           cameraValidator: CameraStreamValidator,
                                           startupSelectionState: MutableState<StartupSelection>,
                                           destinationState: MutableState<SurveillanceDestination>) {
    prepareDestination(context, isDefaultLauncherState, installedAppsState, cameraValidator,
        startupSelectionState, SurveillanceDestination.PURCHASE_WEB)
    // Runs only after the suspend call returns, so if preparation throws or is cancelled the
    // destination stays unchanged.
    destinationState.value = SurveillanceDestination.PURCHASE_WEB
}
