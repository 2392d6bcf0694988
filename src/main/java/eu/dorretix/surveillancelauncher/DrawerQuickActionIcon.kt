package eu.dorretix.surveillancelauncher

/**
 * File-private, so only code in this file can use these icons.
 */
private enum class DrawerQuickActionIcon {
    Apps,
    Folder,
    Settings
}
