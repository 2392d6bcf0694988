/*
 * Compose disposable result that stops, then releases, the wrapped ExoPlayer when the effect
 * leaves composition.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        player.release()
    }
}
