/*
 * Lists the ways a server call can fail, as carried by ServerResult.Failure.
 */
package eu.dorretix.surveillancelauncher

enum class ServerFailureReason {
    SERVER_UNREACHABLE,
    NO_RESPONSE,
    INVALID_RESPONSE,
}
