/*
 * Playback outcomes with Ended in place of Success, plus the same five failure cases as the
 * decoder probe; none carry data.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkBaichuanVideoPlaybackResult {
    data object Ended : ReolinkBaichuanVideoPlaybackResult
    data object StartRejected : ReolinkBaichuanVideoPlaybackResult
    data object Timeout : ReolinkBaichuanVideoPlaybackResult
    data object TransportError : ReolinkBaichuanVideoPlaybackResult
    data object CodecConfigFailed : ReolinkBaichuanVideoPlaybackResult
    data object DecodeFailed : ReolinkBaichuanVideoPlaybackResult
}
