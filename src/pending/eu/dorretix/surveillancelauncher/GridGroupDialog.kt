package eu.dorretix.surveillancelauncher

/**
 * Names which of the three group dialogs is in use.
 */
private enum class GridGroupDialog { CREATE, RENAME, DELETE }
