/*
 * Three login outcomes: a session on success, a plain credential rejection with no data, or a
 * failure carrying its reason.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkBaichuanLoginResult {
    data class Success(val session: ReolinkBaichuanAuthenticatedSession) : ReolinkBaichuanLoginResult

    data object InvalidCredentials : ReolinkBaichuanLoginResult

    data class Failure(val reason: ReolinkBaichuanLoginFailure) : ReolinkBaichuanLoginResult
}
