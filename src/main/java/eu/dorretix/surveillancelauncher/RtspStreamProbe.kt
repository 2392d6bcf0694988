package eu.dorretix.surveillancelauncher

/**
 * Результат RTSP-опроса потока камеры.
 *
 * Не хранит логин, пароль и другие учетные данные.
 */
internal data class RtspStreamProbe(
    val available: Boolean = false,
    val authenticationRequired: Boolean = false,
    val statusCode: Int = 0
)
