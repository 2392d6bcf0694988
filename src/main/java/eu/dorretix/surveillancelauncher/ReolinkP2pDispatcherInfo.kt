/*
 * Holds dispatcher details, where only the registration endpoint is required and the relay and
 * telemetry endpoints may be null.
 */
package eu.dorretix.surveillancelauncher

data class ReolinkP2pDispatcherInfo(
    val registration: ReolinkP2pEndpoint,
    val relay: ReolinkP2pEndpoint?,
    val telemetry: ReolinkP2pEndpoint?,
    val mtu: Int,
    val respondingServer: String
)
