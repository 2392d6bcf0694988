/*
 * Enumerates six icon choices: add, search, move, confirm, edit and delete.
 */
package eu.dorretix.surveillancelauncher

enum class CameraActionIcon {
    Add,
    Search,
    Move,
    Confirm,
    Edit,
    Delete
}
