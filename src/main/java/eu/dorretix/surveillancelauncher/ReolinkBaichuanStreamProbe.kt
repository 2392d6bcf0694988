/*
 * Runs a decoder probe on an authenticated session and reduces its six outcomes to four stream
 * probe outcomes. On success it logs frame size and frame count.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log

object ReolinkBaichuanStreamProbe {
    private const val LOG_TAG = "ReolinkBaichuan"

    suspend fun probe(session: ReolinkBaichuanAuthenticatedSession): ReolinkBaichuanStreamProbeResult {
        // The when is an exhaustive expression over a sealed type, so any new decoder result fails
        // to compile until it is mapped here.
        return when (val decodeResult = ReolinkBaichuanVideoStream.probeDecoder(session)) {
            is ReolinkBaichuanVideoDecoderProbeResult.Success -> {
                Log.i(
                    LOG_TAG,
                    "Baichuan Stream-Probe erfolgreich: MediaCodec H.264 (${decodeResult.width}x${decodeResult.height}, decodedFrames=${decodeResult.decodedFrames})"
                )
                ReolinkBaichuanStreamProbeResult.Success
            }

            ReolinkBaichuanVideoDecoderProbeResult.StartRejected -> ReolinkBaichuanStreamProbeResult.StartRejected
            // Codec config and decode failures are reported as Timeout, so callers cannot tell
            // them apart from a real timeout.
            ReolinkBaichuanVideoDecoderProbeResult.Timeout,
            ReolinkBaichuanVideoDecoderProbeResult.CodecConfigFailed,
            ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed -> ReolinkBaichuanStreamProbeResult.Timeout
            ReolinkBaichuanVideoDecoderProbeResult.TransportError -> ReolinkBaichuanStreamProbeResult.TransportError
        }
    }
}
