package eu.dorretix.surveillancelauncher

/**
 * Результат получения клиентской Baichuan-сессии Reolink по UID.
 *
 * Различает причины ошибки: недоступность сети, неверный UID,
 * отсутствие устройства, ошибку прямого соединения, неверные учетные
 * данные или ошибку входа.
 */
sealed interface ReolinkUidSessionResult {
/**
 * The only variant that carries a session. Every failure below is a data object with no payload,
 * so callers get only the reason.
 */
data class Success(
    val session: ReolinkBaichuanAuthenticatedSession
) : ReolinkUidSessionResult

data object NetworkUnavailable : ReolinkUidSessionResult

data object InvalidUid : ReolinkUidSessionResult

data object DeviceNotFound : ReolinkUidSessionResult

data object DirectConnectionFailed : ReolinkUidSessionResult

data object InvalidCredentials : ReolinkUidSessionResult

data object LoginFailed : ReolinkUidSessionResult
}
