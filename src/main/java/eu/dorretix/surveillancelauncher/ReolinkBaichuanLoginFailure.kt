/*
 * Names the reasons a Baichuan login attempt can fail.
 */
package eu.dorretix.surveillancelauncher

enum class ReolinkBaichuanLoginFailure {
    EMPTY_USERNAME,
    NONCE_TIMEOUT,
    NONCE_INVALID,
    LOGIN_TIMEOUT,
    LOGIN_REJECTED,
    INVALID_RESPONSE,
    TRANSPORT_ERROR,
}
