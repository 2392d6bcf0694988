/*
 * Probes a camera's sub stream by handing its URL and credentials to probeRtspStream with the
 * label "sub".
 */
package eu.dorretix.surveillancelauncher

internal suspend fun CameraStreamValidator.probeSubStream(
    subStreamUrl: String,
    username: String,
    password: String,
    checkId: String
): RtspStreamProbe = probeRtspStream(
    subStreamUrl,
    username,
    password,
    checkId,
    "sub"
)
