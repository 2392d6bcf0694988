/*
 * Describes a mapped device: a required public endpoint, an optional local endpoint and relay, the
 * session, client and device IDs, the MTU and an optional nonce.
 */
package eu.dorretix.surveillancelauncher

data class ReolinkP2pMappedInfo(
    val localDeviceEndpoint: ReolinkP2pEndpoint?,
    val publicDeviceEndpoint: ReolinkP2pEndpoint,
    val relayEndpoint: ReolinkP2pEndpoint?,
    val sessionId: Long,
    val clientId: Long,
    val deviceId: Long,
    val mtu: Int,
    val connectionNonce: String?
)
