package eu.dorretix.surveillancelauncher

/**
 * Результат RTSP-проверки.
 *
 * requiresAuthentication означает, что сервер потребовал учетные данные.
 */
internal data class RtspProbeResult(
    val reachable: Boolean = false,
    val requiresAuthentication: Boolean = false
)
