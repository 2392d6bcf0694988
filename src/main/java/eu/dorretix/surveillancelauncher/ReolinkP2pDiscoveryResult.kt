/*
 * Models a discovery outcome in three cases: dispatcher info on success, a typed failure reason,
 * or a device that was not found.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkP2pDiscoveryResult {
    data class Success(val info: ReolinkP2pDispatcherInfo) : ReolinkP2pDiscoveryResult
    data class Failure(val reason: ReolinkP2pDiscoveryFailure) : ReolinkP2pDiscoveryResult
    data object DeviceNotFound : ReolinkP2pDiscoveryResult
}
