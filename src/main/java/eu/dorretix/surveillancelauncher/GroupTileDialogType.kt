/*
 * Distinguishes the two kinds of group-tile dialog, carried by GroupTileDialog in its type field.
 */
package eu.dorretix.surveillancelauncher

enum class GroupTileDialogType {
    ASSIGN,
    REMOVE
}
