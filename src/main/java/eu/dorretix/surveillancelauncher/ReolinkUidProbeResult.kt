/*
 * Lists the outcomes ReolinkUidConnectionProbe.probe reports, as stateless singletons matched in
 * when branches; every value except Success says why probing stopped.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkUidProbeResult {
    data object Success : ReolinkUidProbeResult
    data object InvalidUid : ReolinkUidProbeResult
    data object DeviceNotFound : ReolinkUidProbeResult
    data object InvalidCredentials : ReolinkUidProbeResult
    data object NetworkUnavailable : ReolinkUidProbeResult
    data object DirectConnectionFailed : ReolinkUidProbeResult
    data object LoginFailed : ReolinkUidProbeResult
}
