/*
 * Bundles a group-tile dialog kind with the page index and slot index it applies to.
 */
package eu.dorretix.surveillancelauncher

data class GroupTileDialog(
    val type: GroupTileDialogType,
    val pageIndex: Int,
    val slotIndex: Int
)
