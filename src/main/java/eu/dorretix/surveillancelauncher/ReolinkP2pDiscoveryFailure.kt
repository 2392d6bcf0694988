/*
 * Lists the reasons resolve gives when discovery fails without an unknown-UID answer.
 */
package eu.dorretix.surveillancelauncher

enum class ReolinkP2pDiscoveryFailure {
    INVALID_UID,
    DNS_UNAVAILABLE,
    NETWORK_UNAVAILABLE,
    NO_RESPONSE,
    INVALID_RESPONSE
}
