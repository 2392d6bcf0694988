/*
 * Runs ONVIF discovery work concurrently on the IO dispatcher and waits for every result, which
 * comes back in input order. discoverEndpointResults sends GetCapabilities to each candidate
 * service URL for an IP and pairs each reply with its URL. discoverCandidates validates the main
 * and sub stream of each profile group and builds one stream candidate per group.
 */
package eu.dorretix.surveillancelauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.discoverCandidates(
    validator: CameraStreamValidator,
    grouped: List<IpProfileGroup>,
    username: String,
    password: String,
    checkId: String,
    deviceServiceUrl: String
): List<IpCameraStreamCandidate> {
    return grouped.mapIndexed { index, group ->
        async(Dispatchers.IO) {
            // Each group needs at least one profile, because first() throws on an empty list.
            val sortedProfiles = group.profiles
                .sortedByDescending { profile -> profile.pixelCount }

            // Highest resolution is the main stream, the lowest of the rest the sub stream.
            val mainProfile = sortedProfiles.first()
            // For pixel counts 2073600, 921600 and 76800, the main stream is 2073600 and the sub
            // stream is 76800. With a single profile the sub stream is null and its URL is empty.
            val subProfile = sortedProfiles.drop(1).lastOrNull()
            // The check id gets a 1-based group suffix, such as "abc-1" and "abc-2", so each
            // group's validation can be told apart.
            val groupValidation = validator.validateUrls(
                mainStreamUrl = mainProfile.streamUrl,
                subStreamUrl = subProfile?.streamUrl.orEmpty(),
                username = username,
                password = password,
                checkId = "$checkId-${index + 1}"
            )

            // A blank display name becomes "Kamera N". Authentication is marked required only when
            // the problem equals the validator's authentication problem for these credentials.
            IpCameraStreamCandidate(
                channelKey = group.key,
                suppliedName = group.displayName.ifBlank { null } ?: "Kamera ${index + 1}",
                mainStreamUrl = mainProfile.streamUrl,
                subStreamUrl = subProfile?.streamUrl.orEmpty(),
                mainStreamAvailable = groupValidation.mainStreamAvailable,
                subStreamAvailable = subProfile != null && groupValidation.subStreamAvailable,
                onvifServiceUrl = deviceServiceUrl,
                authenticationRequired = groupValidation.problem == validator.authenticationProblem(username, password),
                rtspPort = validator.extractRtspPort(mainProfile.streamUrl)
            )
        }
    }.awaitAll()
}

internal suspend fun CoroutineScope.discoverEndpointResults(
    validator: CameraStreamValidator,
    ip: String,
    username: String,
    password: String,
    checkId: String
): List<Pair<String, SoapResponse>> {
    // Every candidate URL is queried in parallel under the same check id.
    val candidateServiceUrls = validator.onvifCandidateServiceUrls(ip)
    return candidateServiceUrls
        .map { serviceUrl ->
            async(Dispatchers.IO) {
                serviceUrl to validator.soapRequest(
                    url = serviceUrl,
                    action = "http://www.onvif.org/ver10/device/wsdl/GetCapabilities",
                    body = CameraStreamValidator.GET_CAPABILITIES_BODY,
                    username = username,
                    password = password,
                    checkId = checkId,
                    operation = "IP-Search/GetCapabilities"
                )
            }
        }
        .awaitAll()
}
