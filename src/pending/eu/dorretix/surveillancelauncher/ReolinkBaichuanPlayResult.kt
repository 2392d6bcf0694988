package eu.dorretix.surveillancelauncher

import android.view.Surface

internal suspend fun playResult(
    surface: Surface,
    session: ReolinkBaichuanAuthenticatedSession,
    quality: ReolinkBaichuanStreamQuality,
    onFirstFrame: (width: Int, height: Int) -> Unit,
    onFrameActivity: () -> Unit
): ReolinkBaichuanVideoPlaybackResult {
    // An invalid surface is reported as CodecConfigFailed without opening the stream, so callers
    // handle it like a codec setup failure.
    if (!surface.isValid) {
        return ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed
    }
    return when (val result = ReolinkBaichuanVideoStream.runDecoderInternal(session, surface, consumeMessages = true, quality, onFirstFrame, onFrameActivity)) {
        is ReolinkBaichuanVideoDecoderProbeResult.Success -> ReolinkBaichuanVideoPlaybackResult.Ended
        ReolinkBaichuanVideoDecoderProbeResult.StartRejected -> ReolinkBaichuanVideoPlaybackResult.StartRejected
        ReolinkBaichuanVideoDecoderProbeResult.Timeout -> ReolinkBaichuanVideoPlaybackResult.Timeout
        ReolinkBaichuanVideoDecoderProbeResult.CodecConfigFailed -> ReolinkBaichuanVideoPlaybackResult.CodecConfigFailed
        ReolinkBaichuanVideoDecoderProbeResult.DecodeFailed -> ReolinkBaichuanVideoPlaybackResult.DecodeFailed
        ReolinkBaichuanVideoDecoderProbeResult.TransportError -> ReolinkBaichuanVideoPlaybackResult.TransportError
    }
}
