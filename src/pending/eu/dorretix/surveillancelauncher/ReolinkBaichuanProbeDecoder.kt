package eu.dorretix.surveillancelauncher

/**
 * Same decoder run without surface or callbacks; result returned unmapped.
 */
internal suspend fun probeDecoder(
    session: ReolinkBaichuanAuthenticatedSession,
    quality: ReolinkBaichuanStreamQuality
): ReolinkBaichuanVideoDecoderProbeResult =
    ReolinkBaichuanVideoStream.runDecoderInternal(session, surface = null, consumeMessages = false, quality, onFirstFrame = null, onFrameActivity = null)
