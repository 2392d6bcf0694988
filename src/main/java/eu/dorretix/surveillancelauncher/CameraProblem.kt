/*
 * Enumerates the kinds of camera problem, starting with NONE.
 */
package eu.dorretix.surveillancelauncher

enum class CameraProblem {
    NONE,
    AUTHENTICATION_REQUIRED,
    INVALID_CREDENTIALS,
    STREAMS_NOT_FOUND,
    CAMERA_UNREACHABLE
}
