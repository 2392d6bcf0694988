/*
 * Cancels the preview job held in the shared state when the owning Compose effect is disposed; a
 * null job leaves nothing to cancel.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class PreviewJobDisposable(
    private val previewJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        previewJobState.value?.cancel()
    }
}
