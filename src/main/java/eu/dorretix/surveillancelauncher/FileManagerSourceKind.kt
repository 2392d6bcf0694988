package eu.dorretix.surveillancelauncher

/**
 * Four source kinds: downloads, pictures and videos marked quick, plus storage.
 */
internal enum class FileManagerSourceKind {
    QUICK_DOWNLOADS,
    QUICK_PICTURES,
    QUICK_VIDEOS,
    STORAGE
}
