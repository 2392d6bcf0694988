package eu.dorretix.surveillancelauncher

/**
 * Icons of the drawer's quick-action row (DrawerQuickAction draws them).
 */
internal enum class DrawerQuickActionIcon {
    Apps,
    Folder,
    Settings
}
