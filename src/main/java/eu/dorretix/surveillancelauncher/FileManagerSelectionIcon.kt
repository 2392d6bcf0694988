/*
 * Three constants, DELETE, COPY and MOVE, carrying no other data.
 */
package eu.dorretix.surveillancelauncher

internal enum class FileManagerSelectionIcon {
    DELETE,
    COPY,
    MOVE
}
