/*
 * Checks a previously discovered camera with the given credentials by walking the ONVIF chain:
 * device service GetCapabilities, then media service GetProfiles, then stream URIs for a main and
 * a sub profile. The resulting URLs are handed to validateUrls, which produces the final
 * CameraValidationResult. Each failing step logs under one check id and returns a problem instead
 * of throwing, with authentication rejections routed through authenticationProblem.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraStreamValidator.resolveAndValidate(
    camera: DiscoveredCamera,
    username: String,
    password: String
): CameraValidationResult = withContext(Dispatchers.IO) {
    val checkId = CameraStreamValidator.nextCheckId()
    // The stored service URL wins when not blank; otherwise one is built from the IP address, but
    // only for cameras marked supportsOnvif.
    val onvifServiceUrl = camera.onvifServiceUrl?.takeIf { url -> url.isNotBlank() }
        ?: camera.takeIf { discoveredCamera -> discoveredCamera.supportsOnvif && discoveredCamera.ipAddress.isNotBlank() }
            ?.let { discoveredCamera -> "http://${discoveredCamera.ipAddress}/onvif/device_service" }
    if (onvifServiceUrl == null) {
        // Without a service URL, a camera known to need authentication with no username given is
        // reported as AUTHENTICATION_REQUIRED, and anything else as STREAMS_NOT_FOUND.
        val problem = if (camera.requiresAuthentication && username.isBlank()) {
            CameraProblem.AUTHENTICATION_REQUIRED
        } else {
            CameraProblem.STREAMS_NOT_FOUND
        }
        Log.w(
            "CameraAuth",
            "[$checkId] ONVIF-Prüfung abgebrochen: keine Service-URL; ip=${camera.ipAddress}, problem=$problem"
        )
        return@withContext CameraValidationResult(problem = problem)
    }

    Log.i(
        "CameraAuth",
        "[$checkId] ONVIF-Prüfung gestartet: endpoint=${safeEndpoint(onvifServiceUrl)}, usernameVorhanden=${username.isNotBlank()}, passwortVorhanden=${password.isNotBlank()}"
    )

    val capabilities = soapRequest(
        url = onvifServiceUrl,
        action = "http://www.onvif.org/ver10/device/wsdl/GetCapabilities",
        body = CameraStreamValidator.GET_CAPABILITIES_BODY,
        username = username,
        password = password,
        checkId = checkId,
        operation = "GetCapabilities"
    )
    // The authentication check runs before the success check, so a rejected login is reported as a
    // credential problem rather than as CAMERA_UNREACHABLE.
    if (capabilities.authenticationRequired) {
        val problem = authenticationProblem(username, password)
        Log.w(
            "CameraAuth",
            "[$checkId] GetCapabilities abgelehnt: problem=$problem, http=${capabilities.statusCode}, fault=${capabilities.faultSummary}"
        )
        return@withContext CameraValidationResult(problem = problem)
    }
    if (!capabilities.successful) {
        Log.w(
            "CameraAuth",
            "[$checkId] GetCapabilities fehlgeschlagen: http=${capabilities.statusCode}, fault=${capabilities.faultSummary}"
        )
        return@withContext CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE)
    }

    // This is the same fallback as in discovery: without a media address in the capabilities body,
    // device_service in the URL is replaced by media_service.
    val mediaServiceUrl = extractMediaServiceUrl(capabilities.body)
        ?: onvifServiceUrl.replace("device_service", "media_service")
    Log.i("CameraAuth", "[$checkId] Media-Service: ${safeEndpoint(mediaServiceUrl)}")
    val profileResponse = soapRequest(
        url = mediaServiceUrl,
        action = "http://www.onvif.org/ver10/media/wsdl/GetProfiles",
        body = CameraStreamValidator.GET_PROFILES_BODY,
        username = username,
        password = password,
        checkId = checkId,
        operation = "GetProfiles"
    )
    if (profileResponse.authenticationRequired) {
        val problem = authenticationProblem(username, password)
        Log.w(
            "CameraAuth",
            "[$checkId] GetProfiles abgelehnt: problem=$problem, http=${profileResponse.statusCode}, fault=${profileResponse.faultSummary}"
        )
        return@withContext CameraValidationResult(problem = problem)
    }

    val profiles = extractProfiles(profileResponse.body)
    if (!profileResponse.successful || profiles.isEmpty()) {
        Log.w(
            "CameraAuth",
            "[$checkId] Keine ONVIF-Profile: http=${profileResponse.statusCode}, successful=${profileResponse.successful}, anzahl=${profiles.size}, fault=${profileResponse.faultSummary}"
        )
        return@withContext CameraValidationResult(problem = CameraProblem.STREAMS_NOT_FOUND)
    }
    Log.i(
        "CameraAuth",
        "[$checkId] ONVIF-Profile gefunden: anzahl=${profiles.size}, aufloesungen=${profiles.joinToString { profile -> profile.pixelCount.toString() }}"
    )

    // Duplicate tokens are removed before sorting. With pixel counts 2073600, 921600 and 307200,
    // the main profile is 2073600 and the sub profile is 307200, the last one after the first.
    // With a single profile, subProfile is null.
    val sortedByResolution = profiles
        .distinctBy { profile -> profile.token }
        .sortedWith(PixelCountDescendingComparator())
    val mainProfile = sortedByResolution.first()
    val subProfile = sortedByResolution.drop(1).lastOrNull()
    val mainStreamUrl = requestStreamUri(
        mediaServiceUrl = mediaServiceUrl,
        profileToken = mainProfile.token,
        username = username,
        password = password,
        checkId = checkId,
        streamLabel = "main"
    )
    // No sub profile yields an empty sub URL, which validateUrls receives as is.
    val subStreamUrl = subProfile?.let { profile ->
        requestStreamUri(
            mediaServiceUrl = mediaServiceUrl,
            profileToken = profile.token,
            username = username,
            password = password,
            checkId = checkId,
            streamLabel = "sub"
        )
    }.orEmpty()
    if (mainStreamUrl.isBlank() && subStreamUrl.isBlank()) {
        return@withContext CameraValidationResult(problem = CameraProblem.STREAMS_NOT_FOUND)
    }

    validateUrls(
        mainStreamUrl = mainStreamUrl,
        subStreamUrl = subStreamUrl,
        username = username,
        password = password,
        checkId = checkId
    )
}
