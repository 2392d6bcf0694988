package eu.dorretix.surveillancelauncher

/**
 * Declaration order sets each ordinal, so reordering changes ordinal comparisons.
 */
internal enum class FileManagerEntryVisual {
    FOLDER,
    VIDEO,
    IMAGE,
    FILE
}
