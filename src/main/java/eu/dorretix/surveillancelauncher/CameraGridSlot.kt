/*
 * Places one grid cell by zero-based column and row, spanning a single cell by default.
 */
package eu.dorretix.surveillancelauncher

data class CameraGridSlot(
    val column: Int,
    val row: Int,
    val columnSpan: Int = 1,
    val rowSpan: Int = 1
)
