/*
 * Probes the main stream over RTSP, fixing the purpose label to "main" so its probe and logs are
 * tagged as such.
 */
package eu.dorretix.surveillancelauncher

internal suspend fun CameraStreamValidator.mainProbe(
    mainStreamUrl: String,
    username: String,
    password: String,
    checkId: String
): RtspStreamProbe {
    return probeRtspStream(
        streamUrl = mainStreamUrl,
        username = username,
        password = password,
        checkId = checkId,
        streamLabel = "main"
    )
}
