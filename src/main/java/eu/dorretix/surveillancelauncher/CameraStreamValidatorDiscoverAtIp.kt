/*
 * Looks for cameras at one IPv4 address. The ONVIF device service is asked for capabilities, and
 * the media service for profiles and a stream URI per profile. Each resulting RTSP stream is then
 * probed. All requests of one search share a check id from CameraStreamValidator.nextCheckId, so
 * their logs can be matched. Every early return carries a problem saying where the chain stopped,
 * and authenticationRequired is true only when credentials were demanded while the username or
 * password was blank.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun CameraStreamValidator.discoverAtIp(
    ipAddress: String,
    username: String,
    password: String
): IpCameraDiscoveryResult = withContext(Dispatchers.IO) {
    // An address that fails isValidIpv4Address returns CAMERA_UNREACHABLE before any request or
    // log; the trimmed form is used everywhere after this.
    val trimmedIp = ipAddress.trim()
    if (!isValidIpv4Address(trimmedIp)) {
        return@withContext IpCameraDiscoveryResult(
            problem = CameraProblem.CAMERA_UNREACHABLE
        )
    }

    val checkId = CameraStreamValidator.nextCheckId()
    Log.i(
        "CameraAuth",
        "[$checkId] IP-Kamerasuche gestartet: ip=$trimmedIp, usernameVorhanden=${username.isNotBlank()}, passwortVorhanden=${password.isNotBlank()}"
    )

    // Endpoints are queried in parallel and each response stays paired with its URL;
    // coroutineScope returns only once every request is done.
    val endpointResults = coroutineScope {
        discoverEndpointResults(this@discoverAtIp, trimmedIp, username, password, checkId)
    }
    // This flag is kept even if another endpoint succeeds, because the final result falls back on
    // it when no stream validates.
    val onvifAuthenticationRequired = endpointResults.any { (_, response) -> response.authenticationRequired }
    val onvifEndpoint = endpointResults.firstOrNull { (_, response) -> response.successful }

    if (onvifEndpoint == null) {
        // No ONVIF endpoint answered successfully: fall back to plain RTSP probing to classify the failure
        val rtspProbeResults = probeGenericRtspServices(trimmedIp, username, password, checkId)
        // Any status code above zero counts as an RTSP answer.
        val rtspAnswered = rtspProbeResults.any { result -> result.statusCode > 0 }
        val rtspAuthenticationRequired = rtspProbeResults.any { result -> result.authenticationRequired }
        val authenticationRequired = onvifAuthenticationRequired || rtspAuthenticationRequired
        val missingCredentials = authenticationRequired && (username.isBlank() || password.isBlank())
        // Credentials outrank reachability. An authentication demand with a blank password gives
        // AUTHENTICATION_REQUIRED, and the same demand with both fields filled gives
        // INVALID_CREDENTIALS. Without a demand, an RTSP answer gives STREAMS_NOT_FOUND.
        val problem = when {
            missingCredentials -> CameraProblem.AUTHENTICATION_REQUIRED
            authenticationRequired -> CameraProblem.INVALID_CREDENTIALS
            rtspAnswered -> CameraProblem.STREAMS_NOT_FOUND
            else -> CameraProblem.CAMERA_UNREACHABLE
        }
        Log.w(
            "CameraAuth",
            "[$checkId] IP-Kamerasuche ohne ONVIF-Ergebnis: auth=$authenticationRequired, rtsp=$rtspAnswered, problem=$problem"
        )

        return@withContext IpCameraDiscoveryResult(
            problem = problem,
            authenticationRequired = missingCredentials
        )
    }

    val (onvifServiceUrl, capabilitiesResponse) = onvifEndpoint
    // Without a media address in the capabilities body, .../onvif/device_service becomes
    // .../onvif/media_service.
    val mediaServiceUrl = extractMediaServiceUrl(capabilitiesResponse.body)
        ?: onvifServiceUrl.replace("device_service", "media_service")

    val profileResponse = soapRequest(
        url = mediaServiceUrl,
        action = "http://www.onvif.org/ver10/media/wsdl/GetProfiles",
        body = CameraStreamValidator.GET_PROFILES_BODY,
        username = username,
        password = password,
        checkId = checkId,
        operation = "IP-Search/GetProfiles"
    )

    // A rejected GetProfiles ends the search; blank fields decide between asking for credentials
    // and calling them wrong.
    if (profileResponse.authenticationRequired) {
        val missingCredentials = username.isBlank() || password.isBlank()
        return@withContext IpCameraDiscoveryResult(
            problem = if (missingCredentials) {
                CameraProblem.AUTHENTICATION_REQUIRED
            } else {
                CameraProblem.INVALID_CREDENTIALS
            },
            authenticationRequired = missingCredentials
        )
    }

    val profiles = extractProfiles(profileResponse.body)
        .distinctBy { profile -> profile.token }
    if (!profileResponse.successful || profiles.isEmpty()) {
        return@withContext IpCameraDiscoveryResult(problem = CameraProblem.STREAMS_NOT_FOUND)
    }

    // Stream URIs are requested one profile at a time after deduplication by token; a blank URI
    // drops that profile instead of failing the search.
    val profileStreams = profiles.mapNotNull { profile ->
        val streamUrl = requestStreamUri(
            mediaServiceUrl = mediaServiceUrl,
            profileToken = profile.token,
            username = username,
            password = password,
            checkId = checkId,
            streamLabel = "ip-search"
        )
        if (streamUrl.isBlank()) {
            null
        } else {
            IpOnvifProfileStream(
                token = profile.token,
                name = profile.name,
                width = profile.width,
                height = profile.height,
                streamUrl = streamUrl,
                channelKey = deriveIpChannelKey(
                    profileName = profile.name,
                    profileToken = profile.token,
                    sourceToken = profile.sourceToken,
                    streamUrl = streamUrl
                )
            )
        }
    }
    if (profileStreams.isEmpty()) {
        return@withContext IpCameraDiscoveryResult(problem = CameraProblem.STREAMS_NOT_FOUND)
    }

    val groupedProfileStreams = groupIpProfileStreams(profileStreams)
    // Each channel group is probed in parallel by discoverCandidates (main and sub stream).
    // Cameras without a working stream are then removed and the rest renamed by their new index,
    // so if the second of three fails the others become defaultChannelName(0) and (1).
    val candidates = coroutineScope {
        discoverCandidates(this@discoverAtIp, groupedProfileStreams, username, password, checkId, onvifServiceUrl)
    }
    val discovered = candidates
        .filter { camera -> camera.mainStreamAvailable || camera.subStreamAvailable }
        .mapIndexed { index, camera ->
            camera.copy(suppliedName = defaultChannelName(index))
        }

    // With no validated camera, an authentication demand from the ONVIF endpoint search or from the
    // stream probes makes the result an authentication problem; otherwise it is STREAMS_NOT_FOUND.
    val authenticationOnlyFailure = discovered.isEmpty() &&
        (onvifAuthenticationRequired || candidates.any { camera -> camera.authenticationRequired })
    IpCameraDiscoveryResult(
        cameras = discovered,
        problem = when {
            discovered.isNotEmpty() -> CameraProblem.NONE
            authenticationOnlyFailure -> authenticationProblem(username, password)
            else -> CameraProblem.STREAMS_NOT_FOUND
        },
        authenticationRequired = authenticationOnlyFailure &&
            (username.isBlank() || password.isBlank())
    )
}

/** Name of the camera at [index] in the result list of an IP search: "Kamera 1", "Kamera 2", ... */
private fun defaultChannelName(index: Int): String = "Kamera ${index + 1}"
