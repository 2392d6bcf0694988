/*
 * Looks for a working direct ONVIF/RTSP path to a camera at a given IP address. The function
 * probeSavedOrDiscover first rechecks the stream URLs saved for a camera and otherwise falls back
 * to probe. The function probe works through a fixed list of ports and checks each one for a TCP
 * connection. For each reachable port it builds a device_service URL and hands it to
 * CameraStreamValidator with each password variant. The first validation with any stream is
 * returned; if none succeeds the result is null, and all of this work runs on Dispatchers.IO.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReolinkDirectOnvifProbe {
    private const val LOG_TAG = "ReolinkDirectOnvif"
    /**
     * Connect timeout for each port in tcpReachable. With nine ports, a host that answers on none
     * of them costs up to 9 × 650 = 5850 ms of connect waiting.
     */
    private const val TCP_CONNECT_TIMEOUT_MS = 650

    // Ports, die der Reihe nach auf einen erreichbaren ONVIF-Dienst geprüft werden.
    private val ONVIF_PORTS = listOf(80, 8000, 8080, 8081, 8899, 5000, 7001, 9000, 443)

    suspend fun probe(
        ipAddress: String,
        username: String,
        password: String
    ): ReolinkDirectOnvifResult? = withContext(Dispatchers.IO) {
        val cleanIp = ipAddress.trim()
        if (cleanIp.isBlank()) return@withContext null

        val validator = CameraStreamValidator()
        // The list holds the password as given, plus its trimmed form only if that differs. For
        // example, " secret " yields [" secret ", "secret"], while "secret" yields only
        // ["secret"].
        val passwordsToTry = buildList {
            add(password)
            password.trim().takeIf { it != password }?.let(::add)
        }

        Log.i(LOG_TAG, "Direkter ONVIF-Test gestartet: ip=$cleanIp, ports=${ONVIF_PORTS.joinToString()}")
        for (port in ONVIF_PORTS) {
            if (!tcpReachable(cleanIp, port)) {
                Log.d(LOG_TAG, "ONVIF-Port nicht erreichbar: ip=$cleanIp, port=$port")
                continue
            }

            val scheme = if (port == 443) "https" else "http"
            val endpoint = if (scheme == "http" && port == 80 || scheme == "https" && port == 443) {
                cleanIp
            } else {
                "$cleanIp:$port"
            }
            val onvifUrl = "$scheme://$endpoint/onvif/device_service"
            Log.i(LOG_TAG, "ONVIF-Kandidat erreichbar: ip=$cleanIp, port=$port")

            for (credentialVariant in passwordsToTry) {
                // An exception from the validator is turned into CAMERA_UNREACHABLE, so one
                // failing port does not end the scan of the remaining ports.
                val validation = runCatching {
                    validator.resolveAndValidate(
                        camera = DiscoveredCamera(
                            ipAddress = cleanIp,
                            port = DEFAULT_CAMERA_PORT,
                            supportsOnvif = true,
                            supportsRtsp = true,
                            requiresAuthentication = true,
                            onvifServiceUrl = onvifUrl
                        ),
                        username = username,
                        password = credentialVariant
                    )
                }.getOrElse {
                    CameraValidationResult(
                        problem = CameraProblem.CAMERA_UNREACHABLE
                    )
                }

                if (validation.hasAnyStream) {
                    Log.i(
                        LOG_TAG,
                        "Direkter ONVIF/RTSP-Pfad verfügbar: ip=$cleanIp, port=$port, main=${validation.mainStreamAvailable}, sub=${validation.subStreamAvailable}"
                    )
                    return@withContext ReolinkDirectOnvifResult(
                        ipAddress = cleanIp,
                        onvifPort = port,
                        onvifServiceUrl = onvifUrl,
                        validation = validation,
                        passwordUsed = credentialVariant
                    )
                }

                // On authentication problems the loop goes on to the trimmed variant. The break
                // matters only after the first variant, and only when a second variant exists.
                if (validation.problem != CameraProblem.AUTHENTICATION_REQUIRED &&
                    validation.problem != CameraProblem.INVALID_CREDENTIALS
                ) {
                    // Scheitert der erste Passworttest nicht an der Anmeldung, helfen weitere
                    // Passwortvarianten an diesem Port nicht weiter.
                    if (credentialVariant == password && passwordsToTry.size > 1) {
                        break
                    }
                }
            }
        }

        // This point is reached only when no port and password variant produced a stream.
        Log.i(LOG_TAG, "Kein direkter ONVIF/RTSP-Pfad verfügbar: ip=$cleanIp")
        null
    }

    suspend fun probeSavedOrDiscover(
        camera: ConnectedCamera
    ): ReolinkDirectOnvifResult? = withContext(Dispatchers.IO) {
        val ip = camera.ipAddress.trim()
        if (ip.isBlank()) return@withContext null

        // The shortcut runs only for a saved camera flagged for both ONVIF and RTSP with at least
        // one stored stream URL. It checks those stored URLs through validate instead of resolving
        // them again.
        if (camera.supportsOnvif && camera.supportsRtsp && (camera.mainStreamUrl.isNotBlank() || camera.subStreamUrl.isNotBlank())) {
            val validator = CameraStreamValidator()
            val variants = buildList {
                add(camera.password)
                camera.password.trim().takeIf { it != camera.password }?.let(::add)
            }
            for (password in variants) {
                val validation = runCatching { validator.validate(camera.copy(password = password)) }
                    .getOrElse { CameraValidationResult(problem = CameraProblem.CAMERA_UNREACHABLE) }
                if (validation.hasAnyStream) {
                    val serviceUrl = camera.onvifServiceUrl.ifBlank { "http://$ip/onvif/device_service" }
                    val port = runCatching {
                        val uri = URI(serviceUrl)
                        uri.port.takeIf { it > 0 } ?: if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
                    }.getOrDefault(80)
                    Log.i(LOG_TAG, "Gespeicherter Direktstream erreichbar: ip=$ip, port=$port")
                    return@withContext ReolinkDirectOnvifResult(ip, port, serviceUrl, validation, password)
                }
            }
        }
        // The untrimmed saved password is passed here, and probe derives the trimmed variant
        // itself.
        probe(ip, camera.username, camera.password)
    }

    /**
     * The socket is closed by use, and any exception, such as a timeout or a refused connection,
     * counts as not reachable.
     */
    private fun tcpReachable(ipAddress: String, port: Int): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ipAddress, port), TCP_CONNECT_TIMEOUT_MS)
        }
        true
    }.getOrDefault(false)
}
