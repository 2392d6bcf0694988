package eu.dorretix.surveillancelauncher

/**
 * Сообщение об одном ограничении ограниченного режима.
 *
 * Поле priority задает порядок сообщений.
 */
internal enum class RestrictedModeMessage(val priority: Int) {
    /**
     * Priorities rise from 1 in declaration order, so sorting by priority keeps this listed order.
     */
    TRIAL_EXPIRED_NOTICE(priority = 1),
    DEFAULT_LAUNCHER_UNAVAILABLE(priority = 2),
    CAMERA_PAGE_LIMIT(priority = 3),
    CAMERA_COUNT_LIMIT(priority = 4),
    IMPORT_SETTINGS_UNAVAILABLE(priority = 5),
    FILE_MANAGER_UNAVAILABLE(priority = 6),
    GROUPS_UNAVAILABLE(priority = 7),
}
