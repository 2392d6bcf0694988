package eu.dorretix.surveillancelauncher

/**
 * Two constants, GRID and LIST, carrying no other data.
 */
internal enum class FileManagerViewMode {
    GRID,
    LIST
}
