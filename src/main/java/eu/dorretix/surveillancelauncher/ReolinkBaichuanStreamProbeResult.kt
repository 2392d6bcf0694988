/*
 * Four stream probe outcomes, none carrying data; Timeout also covers decoder config and decode
 * failures.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkBaichuanStreamProbeResult {
    data object Success : ReolinkBaichuanStreamProbeResult
    data object StartRejected : ReolinkBaichuanStreamProbeResult
    data object Timeout : ReolinkBaichuanStreamProbeResult
    data object TransportError : ReolinkBaichuanStreamProbeResult
}
