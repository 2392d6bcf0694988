/*
 * Decoder probe outcomes; only Success carries data: the decoded width and height and the number
 * of frames decoded, all of which the stream probe logs.
 */
package eu.dorretix.surveillancelauncher

sealed interface ReolinkBaichuanVideoDecoderProbeResult {
    data class Success(val width: Int, val height: Int, val decodedFrames: Int) : ReolinkBaichuanVideoDecoderProbeResult
    data object StartRejected : ReolinkBaichuanVideoDecoderProbeResult
    data object Timeout : ReolinkBaichuanVideoDecoderProbeResult
    data object TransportError : ReolinkBaichuanVideoDecoderProbeResult
    data object CodecConfigFailed : ReolinkBaichuanVideoDecoderProbeResult
    data object DecodeFailed : ReolinkBaichuanVideoDecoderProbeResult
}
