/*
 * Lists the reasons a mapping attempt can fail, grouped by the UID, registration, map, connect and
 * network stages.
 */
package eu.dorretix.surveillancelauncher

enum class ReolinkP2pMapFailure {
    INVALID_UID,
    REGISTRATION_FAILED,
    REGISTRATION_TIMEOUT,
    INVALID_REGISTRATION_RESPONSE,
    MAP_TIMEOUT,
    INVALID_MAP_RESPONSE,
    CONNECT_TIMEOUT,
    INVALID_CONNECT_RESPONSE,
    NETWORK_UNAVAILABLE
}
