/*
 * Compose disposable result that disposes the wrapped remote session client when the effect ends.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.DisposableEffectResult

private class RemoteClientDisposable(private val client: RemoteMediaSessionClient) : DisposableEffectResult {
    override fun dispose() {
        client.dispose()
    }
}
