package eu.dorretix.surveillancelauncher

/**
 * File-private; declaration order sets each ordinal, so reordering changes ordinal comparisons.
 */
private enum class FileManagerEntryVisual {
    FOLDER,
    VIDEO,
    IMAGE,
    FILE
}
