/*
 * Registers a camera UID at the dispatcher's registration server and then negotiates a UDP channel
 * to the device on a single socket. The steps run in a fixed order: normalise and check the UID,
 * resolve the server, bind an ephemeral socket, learn the local address, send the registration and
 * wait for the mapping. After that it sends a map request to every connection candidate and races
 * for the first reply. Depending on the winner, it finishes directly, confirms a relay with the
 * server, or performs a direct connect exchange. Every failure after socket creation closes the
 * socket. On success the socket is returned open inside ReolinkP2pMappedSession, so the caller
 * owns it. The work runs on Dispatchers.IO because all socket calls block.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import eu.dorretix.surveillancelauncher.ReolinkP2pSessionNegotiator.ConnectReceiveResult
import eu.dorretix.surveillancelauncher.ReolinkP2pSessionNegotiator.ConnectionRaceResult
import eu.dorretix.surveillancelauncher.ReolinkP2pSessionNegotiator.RegistrationReceiveResult
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Führt die reine UID-Registrierung und die Peer-Vermittlung ohne Login oder Auth-Challenge durch.
 */
internal suspend fun ReolinkP2pSessionNegotiator.registerAndMap(
    uid: String,
    dispatcherInfo: ReolinkP2pDispatcherInfo,
): ReolinkP2pMapResult = withContext(Dispatchers.IO) {
    // Uses Locale.ROOT so that " ab12 " becomes "AB12" regardless of the device language.
    val normalizedUid = uid.trim().uppercase(Locale.ROOT)
    if (!ReolinkP2pSessionNegotiator.isValidUid(normalizedUid)) {
        return@withContext ReolinkP2pMapResult.Failure(ReolinkP2pMapFailure.INVALID_UID)
    }

    // A failed name lookup returns NETWORK_UNAVAILABLE before any socket exists.
    val registrationAddress = runCatching { InetAddress.getByName(dispatcherInfo.registration.host) }
        .getOrElse {
            return@withContext ReolinkP2pMapResult.Failure(ReolinkP2pMapFailure.NETWORK_UNAVAILABLE)
        }
    // Only the masked form of the UID appears in the log lines below.
    val maskedUid = ReolinkP2pSessionNegotiator.maskedUid(normalizedUid)
    val socket = try {
        // Creating the socket unbound lets reuseAddress be set before bind. Port 0 lets the OS
        // pick a free port, and each blocking receive on the socket waits at most 700 ms.
        DatagramSocket(null).apply {
            reuseAddress = true
            soTimeout = 700
            bind(InetSocketAddress(0))
        }
    } catch (error: Exception) {
        return@withContext ReolinkP2pMapResult.Failure(ReolinkP2pMapFailure.NETWORK_UNAVAILABLE)
    }

    try {
        // Connecting a UDP socket sends nothing, but it makes the OS choose the outgoing
        // interface, so localAddress then shows the real LAN address instead of the wildcard.
        socket.connect(registrationAddress, dispatcherInfo.registration.port)
        val localAddress = socket.localAddress?.hostAddress.orEmpty()
        val localPort = socket.localPort
        // Disconnects again so that the same socket can exchange packets with the candidates, the
        // relay and the peer, not only with the registration server.
        socket.disconnect()
        // A blank or wildcard address means no usable route was found, and the registration would
        // then advertise no reachable address.
        if (localAddress.isBlank() || localAddress == "0.0.0.0") {
            socket.close()
            return@withContext ReolinkP2pMapResult.Failure(ReolinkP2pMapFailure.NETWORK_UNAVAILABLE)
        }

        // nextInt(900_000) yields 0..899999, so the ID always has six digits, from 100000 to
        // 999999.
        val nat = 100_000L + ReolinkP2pSessionNegotiator.secureRandom.nextInt(900_000)
        val registration = ReolinkP2pSessionNegotiator.buildRegistrationXml(
            uid = normalizedUid,
            localIp = localAddress,
            localPort = localPort,
            relay = dispatcherInfo.relay,
            clientId = nat,
        )
        val registrationTarget = InetSocketAddress(registrationAddress, dispatcherInfo.registration.port)
        Log.i(
            "ReolinkP2p",
            "UID-Registration gestartet: " +
                "uid=${maskedUid}, localPort=$localPort, " +
                "reg=${dispatcherInfo.registration.host}:${dispatcherInfo.registration.port}, " +
                "telemetry=${dispatcherInfo.telemetry?.let { "${it.host}:${it.port}" } ?: "-"}"
        )
        // The registration XML goes out through the packet codec format to the resolved server
        // port.
        ReolinkP2pSessionNegotiator.sendDiscoveryXml(socket, registrationTarget, registration)

        // Waits up to 6 seconds for the mapping. The last argument passes whether the dispatcher
        // info has a relay at all.
        val mapping = when (val received = ReolinkP2pSessionNegotiator.receiveRegistration(socket, 6_000L, dispatcherInfo.relay != null)) {
            is RegistrationReceiveResult.DeviceNotFound -> {
                socket.close()
                return@withContext ReolinkP2pMapResult.DeviceNotFound
            }
            is RegistrationReceiveResult.Failure -> {
                socket.close()
                return@withContext ReolinkP2pMapResult.Failure(received.reason)
            }
            is RegistrationReceiveResult.Success -> received.response
        }

        // Candidates come only from the mapping answer, and each one carries its own endpoint and
        // connection type.
        val candidates = ReolinkP2pSessionNegotiator.buildConnectionCandidates(mapping)
        Log.i(
            "ReolinkP2p",
            "UID-Mapping/Relay erhalten: " +
                "uid=$maskedUid, local=${mapping.localEndpoint?.let { "${it.host}:${it.port}" } ?: "-"}, " +
                "public=${mapping.publicEndpoint.host}:${mapping.publicEndpoint.port}, " +
                "relay=${mapping.relayEndpoint?.let { "${it.host}:${it.port}" } ?: "-"}"
        )

        // All map requests are sent before listening, so whichever endpoint answers first wins the
        // race below.
        candidates.forEach { candidate ->
            val mapXml = ReolinkP2pSessionNegotiator.buildMapXml(
                sessionId = mapping.sessionId,
                clientId = mapping.clientId,
                mtu = dispatcherInfo.mtu,
                connectionType = candidate.connectionType,
            )
            Log.d(
                "ReolinkP2p",
                "UID-P2P Kandidat TX: conn=${candidate.connectionType}, " +
                    "target=${candidate.endpoint.host}:${candidate.endpoint.port}"
            )
            // Each candidate host is resolved here, and a failed lookup ends up in the catch block
            // as a transport error.
            ReolinkP2pSessionNegotiator.sendDiscoveryXml(
                socket = socket,
                target = InetSocketAddress(InetAddress.getByName(candidate.endpoint.host), candidate.endpoint.port),
                xml = mapXml,
                debugLabel = "C2D_T/${candidate.connectionType}",
            )
        }

        // Waits up to 5 seconds for a reply matching both the session ID and the client ID from
        // the mapping.
        val race = ReolinkP2pSessionNegotiator.receiveConnectionRace(
            socket = socket,
            expectedSessionId = mapping.sessionId,
            expectedClientId = mapping.clientId,
            timeoutMs = 5_000L,
        )
        return@withContext when (race) {
            is ConnectionRaceResult.LocalSuccess -> {
                val mapped = ReolinkP2pMappedInfo(
                    localDeviceEndpoint = mapping.localEndpoint,
                    publicDeviceEndpoint = mapping.publicEndpoint,
                    relayEndpoint = mapping.relayEndpoint,
                    sessionId = mapping.sessionId,
                    clientId = mapping.clientId,
                    deviceId = race.deviceId,
                    mtu = dispatcherInfo.mtu,
                    connectionNonce = race.connectionNonce,
                )
                Log.i(
                    "ReolinkP2p",
                    "UID-P2P lokaler Kanal hergestellt: uid=${maskedUid}, " +
                        "peer=${race.peer.address.hostAddress}:${race.peer.port}, cid=${mapped.clientId}, did=${mapped.deviceId}"
                )
                // Success keeps the socket open and hands it to the caller together with the peer
                // that answered.
                ReolinkP2pMapResult.Success(ReolinkP2pMappedSession(socket, mapped, race.peer))
            }
            is ConnectionRaceResult.RelaySuccess -> {
                // For a relay, the confirmation goes back to the registration server rather than
                // to the peer, and it carries the device ID reported in the race.
                ReolinkP2pSessionNegotiator.sendDiscoveryXml(
                    socket = socket,
                    target = registrationTarget,
                    xml = ReolinkP2pSessionNegotiator.buildRelayConfirmXml(
                        sessionId = mapping.sessionId,
                        clientId = mapping.clientId,
                        deviceId = race.deviceId,
                    ),
                    debugLabel = "C2R_CFM",
                )
                val mapped = ReolinkP2pMappedInfo(
                    localDeviceEndpoint = mapping.localEndpoint,
                    publicDeviceEndpoint = mapping.publicEndpoint,
                    relayEndpoint = mapping.relayEndpoint,
                    sessionId = mapping.sessionId,
                    clientId = mapping.clientId,
                    deviceId = race.deviceId,
                    mtu = dispatcherInfo.mtu,
                    connectionNonce = race.connectionNonce,
                )
                Log.i(
                    "ReolinkP2p",
                    "UID-P2P Relay-Kanal hergestellt: uid=${maskedUid}, " +
                        "peer=${race.peer.address.hostAddress}:${race.peer.port}, cid=${mapped.clientId}, did=${mapped.deviceId}"
                )
                ReolinkP2pMapResult.Success(ReolinkP2pMappedSession(socket, mapped, race.peer))
            }
            is ConnectionRaceResult.DirectCandidate -> {
                // Unlike the registration, the connect request sends the local port but no IP.
                val connectXml = ReolinkP2pSessionNegotiator.buildConnectXml(
                    uid = normalizedUid,
                    localPort = localPort,
                    clientId = mapping.clientId,
                    mtu = dispatcherInfo.mtu,
                )
                Log.i(
                    "ReolinkP2p",
                    "UID-P2P Direct-Fallback gestartet: uid=${maskedUid}, " +
                        "peer=${race.peer.address.hostAddress}:${race.peer.port}, cid=${mapping.clientId}, did=${race.deviceId}"
                )
                // The connect request is sent straight to the peer address that the race reported.
                ReolinkP2pSessionNegotiator.sendDiscoveryXml(
                    socket = socket,
                    target = race.peer,
                    xml = connectXml,
                    debugLabel = "C2D_C",
                    maskValue = normalizedUid,
                )
                // Waits up to 5 seconds for a connect response with this client ID. The device ID,
                // nonce and peer are then taken from that response rather than from the race.
                val connected = when (val received = ReolinkP2pSessionNegotiator.receiveConnectResponse(socket, mapping.clientId, 5_000L)) {
                    is ConnectReceiveResult.Failure -> {
                        socket.close()
                        return@withContext ReolinkP2pMapResult.Failure(received.reason)
                    }
                    is ConnectReceiveResult.Success -> received
                }
                val mapped = ReolinkP2pMappedInfo(
                    localDeviceEndpoint = mapping.localEndpoint,
                    publicDeviceEndpoint = mapping.publicEndpoint,
                    relayEndpoint = mapping.relayEndpoint,
                    sessionId = mapping.sessionId,
                    clientId = mapping.clientId,
                    deviceId = connected.deviceId,
                    mtu = dispatcherInfo.mtu,
                    connectionNonce = connected.connectionNonce,
                )
                Log.i(
                    "ReolinkP2p",
                    "Direkter UID-P2P-Kanal hergestellt: uid=${maskedUid}, " +
                        "peer=${connected.peer.address.hostAddress}:${connected.peer.port}, cid=${mapped.clientId}, did=${mapped.deviceId}"
                )
                ReolinkP2pMapResult.Success(ReolinkP2pMappedSession(socket, mapped, connected.peer))
            }
            is ConnectionRaceResult.Failure -> {
                // A failed race also closes the socket, so no socket leaks from any failure
                // branch.
                socket.close()
                ReolinkP2pMapResult.Failure(race.reason)
            }
        }
    } catch (error: Exception) {
        // Any exception after the socket is created, for example a failed send or lookup, is
        // logged with its type only, so no UID or address text from the message reaches the log.
        Log.w(
            "ReolinkP2p",
            "UID-Registration/Map Transportfehler: uid=${maskedUid}, type=${error.javaClass.simpleName}"
        )
        socket.close()
        ReolinkP2pMapResult.Failure(ReolinkP2pMapFailure.NETWORK_UNAVAILABLE)
    }
}
