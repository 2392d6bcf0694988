/*
 * Switches to the legal document screen for a given document type: it records the type, awaits
 * prepareDestination for LEGAL_DOCUMENT, and only then updates the destination state.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openLegalDocument(
    documentType: LegalDocumentType,
    selectedLegalDocument: MutableState<LegalDocumentType>,
    context: Context,
    isDefaultLauncher: MutableState<Boolean>,
    installedApps: MutableState<List<InstalledApp>>,
    cameraValidator: CameraStreamValidator,
    startupSelection: MutableState<StartupSelection>,
    destination: MutableState<SurveillanceDestination>,
) {
    // The type is set first, so it is already in place when the destination changes.
    selectedLegalDocument.value = documentType
    prepareDestination(
        context = context,
        isDefaultLauncher = isDefaultLauncher,
        installedApps = installedApps,
        cameraValidator = cameraValidator,
        startupSelection = startupSelection,
        destination = SurveillanceDestination.LEGAL_DOCUMENT,
    )
    destination.value = SurveillanceDestination.LEGAL_DOCUMENT
}
