/*
 * Turns a camera UID and credentials into either an authenticated session or one flat result.
 * connectAuthenticated runs discovery, then registration and mapping, then login; each stage needs
 * the previous stage's output, and any failure returns at once. probe builds on it, runs one
 * stream probe over the session and closes that session afterwards.
 */
package eu.dorretix.surveillancelauncher

/**
 * Resolves a Reolink camera by UID, logs in and probes its stream once,
 * without retrying.
 */
object ReolinkUidConnectionProbe {

    /**
     * The session returned on success is not closed here; probe closes it in its finally block.
     */
    suspend fun connectAuthenticated(
        uid: String,
        username: String,
        password: String
    ): ReolinkUidSessionResult {
        val info = when (val discovery = ReolinkP2pDiscovery.resolve(uid)) {
            is ReolinkP2pDiscoveryResult.Success -> discovery.info
            ReolinkP2pDiscoveryResult.DeviceNotFound -> return ReolinkUidSessionResult.DeviceNotFound
            is ReolinkP2pDiscoveryResult.Failure -> {
                // Because this when is an expression over the enum, a new discovery reason fails
                // to compile until it is mapped. DNS, network and no-reply problems become
                // NetworkUnavailable, and an unparsable reply becomes DirectConnectionFailed.
                return when (discovery.reason) {
                    ReolinkP2pDiscoveryFailure.INVALID_UID -> ReolinkUidSessionResult.InvalidUid
                    ReolinkP2pDiscoveryFailure.DNS_UNAVAILABLE,
                    ReolinkP2pDiscoveryFailure.NETWORK_UNAVAILABLE,
                    ReolinkP2pDiscoveryFailure.NO_RESPONSE ->
                        ReolinkUidSessionResult.NetworkUnavailable

                    ReolinkP2pDiscoveryFailure.INVALID_RESPONSE ->
                        ReolinkUidSessionResult.DirectConnectionFailed
                }
            }
        }

        val session = when (val mapped = ReolinkP2pSessionNegotiator.registerAndMap(uid, info)) {
            is ReolinkP2pMapResult.Success -> mapped.session
            ReolinkP2pMapResult.DeviceNotFound -> return ReolinkUidSessionResult.DeviceNotFound
            is ReolinkP2pMapResult.Failure -> {
                // Only network loss and a registration timeout count as NetworkUnavailable; any
                // other rejected, timed-out or malformed registration, map or connect step becomes
                // DirectConnectionFailed.
                return when (mapped.reason) {
                    ReolinkP2pMapFailure.INVALID_UID -> ReolinkUidSessionResult.InvalidUid
                    ReolinkP2pMapFailure.NETWORK_UNAVAILABLE,
                    ReolinkP2pMapFailure.REGISTRATION_TIMEOUT ->
                        ReolinkUidSessionResult.NetworkUnavailable

                    ReolinkP2pMapFailure.REGISTRATION_FAILED,
                    ReolinkP2pMapFailure.INVALID_REGISTRATION_RESPONSE,
                    ReolinkP2pMapFailure.MAP_TIMEOUT,
                    ReolinkP2pMapFailure.INVALID_MAP_RESPONSE,
                    ReolinkP2pMapFailure.CONNECT_TIMEOUT,
                    ReolinkP2pMapFailure.INVALID_CONNECT_RESPONSE ->
                        ReolinkUidSessionResult.DirectConnectionFailed
                }
            }
        }

        // Only rejected credentials are told apart; any other login failure is reported as
        // LoginFailed.
        return when (val login = ReolinkBaichuanLogin.login(session, username, password)) {
            is ReolinkBaichuanLoginResult.Success -> ReolinkUidSessionResult.Success(login.session)
            ReolinkBaichuanLoginResult.InvalidCredentials ->
                ReolinkUidSessionResult.InvalidCredentials

            is ReolinkBaichuanLoginResult.Failure ->
                ReolinkUidSessionResult.LoginFailed
        }
    }

    suspend fun probe(
        uid: String,
        username: String,
        password: String
    ): ReolinkUidProbeResult {
        // Each session failure maps one-to-one onto the probe result of the same name.
        val session = when (
            val authenticated = connectAuthenticated(uid, username, password)
        ) {
            is ReolinkUidSessionResult.Success -> authenticated.session
            ReolinkUidSessionResult.InvalidUid -> return ReolinkUidProbeResult.InvalidUid
            ReolinkUidSessionResult.DeviceNotFound -> return ReolinkUidProbeResult.DeviceNotFound
            ReolinkUidSessionResult.InvalidCredentials ->
                return ReolinkUidProbeResult.InvalidCredentials

            ReolinkUidSessionResult.NetworkUnavailable ->
                return ReolinkUidProbeResult.NetworkUnavailable

            ReolinkUidSessionResult.DirectConnectionFailed ->
                return ReolinkUidProbeResult.DirectConnectionFailed

            ReolinkUidSessionResult.LoginFailed ->
                return ReolinkUidProbeResult.LoginFailed
        }

        return try {
            // A rejected start, a timeout or a transport error is reported as LoginFailed, so this
            // result cannot tell a stream problem from a failed login.
            when (ReolinkBaichuanStreamProbe.probe(session)) {
                ReolinkBaichuanStreamProbeResult.Success -> ReolinkUidProbeResult.Success
                ReolinkBaichuanStreamProbeResult.StartRejected,
                ReolinkBaichuanStreamProbeResult.Timeout,
                ReolinkBaichuanStreamProbeResult.TransportError ->
                    ReolinkUidProbeResult.LoginFailed
            }
        } finally {
            // Runs whether the probe returns, throws or is cancelled, so the session is released
            // in every case.
            session.close()
        }
    }
}
