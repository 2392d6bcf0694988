/*
 * Models a mapping outcome, and a caller that unwraps Success must close its session because it
 * holds a socket.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkP2pMapResult {
    data class Success(val session: ReolinkP2pMappedSession) : ReolinkP2pMapResult
    data class Failure(val reason: ReolinkP2pMapFailure) : ReolinkP2pMapResult
    data object DeviceNotFound : ReolinkP2pMapResult
}
