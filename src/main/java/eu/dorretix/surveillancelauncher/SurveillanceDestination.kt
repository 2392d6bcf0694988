/*
 * A plain enum of thirteen constants with no fields or methods; the ordinals follow the
 * declaration order.
 */
package eu.dorretix.surveillancelauncher

internal enum class SurveillanceDestination {
    HOME,
    APPS,
    FILE_MANAGER,
    SETTINGS,
    LEGAL_INFORMATION,
    LEGAL_DOCUMENT,
    PURCHASE_WEB,
    GRID_SELECTION,
    INTERNAL_VIDEO_PLAYER,
    INTERNAL_TEXT_EDITOR,
    FULLSCREEN,
    GROUP,
    SYSTEM_INFO
}
