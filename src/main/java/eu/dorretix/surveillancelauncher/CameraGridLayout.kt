/*
 * Describes each selectable camera grid as a stored preference key, a row and column count, and
 * optionally a fixed list of slots. Uniform layouts generate one 1x1 cell per row and column in
 * row-major order. Custom layouts return their own slot list instead, where some slots span two
 * rows and two columns. fromPreference turns a stored key back into a layout and defaults to FOUR.
 */
package eu.dorretix.surveillancelauncher

/**
 * An empty customSlots means a uniform grid; a non-empty list is returned as-is by slots, so its
 * list order is the slot order callers see.
 */
enum class CameraGridLayout(
    val preferenceValue: String,
    val rows: Int,
    val columns: Int,
    private val customSlots: List<CameraGridSlot> = emptyList()
) {
    ONE("1", 1, 1),
    TWO("2", 1, 2),
    FOUR("2x2", 2, 2),
    SIX("2x3", 2, 3),
    EIGHT("2x4", 2, 4),
    NINE("3x3", 3, 3),
    TWELVE("3x4", 3, 4),
    SIXTEEN("4x4", 4, 4),
    /**
     * The top two rows hold eight 1x1 cells and the bottom half holds two 2x2 cells, giving 10
     * slots that cover all 16 units (8 + 2*4).
     */
    EIGHT_SMALL_TOP_TWO_LARGE_BOTTOM(
        preferenceValue = "8small_top_2large_bottom",
        rows = 4,
        columns = 4,
        customSlots =
            listOf(
                CameraGridSlot(column = 0, row = 0),
                CameraGridSlot(column = 1, row = 0),
                CameraGridSlot(column = 2, row = 0),
                CameraGridSlot(column = 3, row = 0),
                CameraGridSlot(column = 0, row = 1),
                CameraGridSlot(column = 1, row = 1),
                CameraGridSlot(column = 2, row = 1),
                CameraGridSlot(column = 3, row = 1),
                CameraGridSlot(column = 0, row = 2, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 2, columnSpan = 2, rowSpan = 2)
            )
    ),
    /**
     * Mirrors the previous layout: the two 2x2 cells come first, then eight 1x1 cells in rows 2
     * and 3, for 10 slots.
     */
    TWO_LARGE_TOP_EIGHT_SMALL_BOTTOM(
        preferenceValue = "2large_top_8small_bottom",
        rows = 4,
        columns = 4,
        customSlots =
            listOf(
                CameraGridSlot(column = 0, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 0, row = 2),
                CameraGridSlot(column = 1, row = 2),
                CameraGridSlot(column = 2, row = 2),
                CameraGridSlot(column = 3, row = 2),
                CameraGridSlot(column = 0, row = 3),
                CameraGridSlot(column = 1, row = 3),
                CameraGridSlot(column = 2, row = 3),
                CameraGridSlot(column = 3, row = 3)
            )
    ),
    /**
     * Three 2x2 cells plus four 1x1 cells in the bottom-right quadrant give 7 slots covering 3*4 +
     * 4 = 16 units.
     */
    TWO_LARGE_TOP_ONE_LARGE_BOTTOM_LEFT_FOUR_SMALL_RIGHT(
        preferenceValue = "2large_top_1large_bottom_left_4small_right",
        rows = 4,
        columns = 4,
        customSlots =
            listOf(
                CameraGridSlot(column = 0, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 0, row = 2, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 2),
                CameraGridSlot(column = 3, row = 2),
                CameraGridSlot(column = 2, row = 3),
                CameraGridSlot(column = 3, row = 3)
            )
    ),
    /**
     * The two 2x2 cells are stacked in columns 0–1 and listed first, then eight 1x1 cells in
     * columns 2–3 follow row by row, for 10 slots.
     */
    TWO_LARGE_LEFT_EIGHT_SMALL_RIGHT(
        preferenceValue = "2large_left_8small_right",
        rows = 4,
        columns = 4,
        customSlots =
            listOf(
                CameraGridSlot(column = 0, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 0, row = 2, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 0),
                CameraGridSlot(column = 3, row = 0),
                CameraGridSlot(column = 2, row = 1),
                CameraGridSlot(column = 3, row = 1),
                CameraGridSlot(column = 2, row = 2),
                CameraGridSlot(column = 3, row = 2),
                CameraGridSlot(column = 2, row = 3),
                CameraGridSlot(column = 3, row = 3)
            )
    ),
    /**
     * Here the small cells are listed before the large ones, unlike
     * TWO_LARGE_LEFT_EIGHT_SMALL_RIGHT, so slot index 0 is a 1x1 cell.
     */
    EIGHT_SMALL_LEFT_TWO_LARGE_RIGHT(
        preferenceValue = "8small_left_2large_right",
        rows = 4,
        columns = 4,
        customSlots =
            listOf(
                CameraGridSlot(column = 0, row = 0),
                CameraGridSlot(column = 1, row = 0),
                CameraGridSlot(column = 0, row = 1),
                CameraGridSlot(column = 1, row = 1),
                CameraGridSlot(column = 0, row = 2),
                CameraGridSlot(column = 1, row = 2),
                CameraGridSlot(column = 0, row = 3),
                CameraGridSlot(column = 1, row = 3),
                CameraGridSlot(column = 2, row = 0, columnSpan = 2, rowSpan = 2),
                CameraGridSlot(column = 2, row = 2, columnSpan = 2, rowSpan = 2)
            )
    );

    /**
     * True only for the five spanning layouts, because the uniform entries pass no slot list.
     */
    val isCustom: Boolean
        get() = customSlots.isNotEmpty()

    /**
     * Derived from slots, so uniform layouts give rows*columns (SIX gives 6) and custom ones give
     * their list length (7 for the three-large layout).
     */
    val slotCount: Int
        get() = slots.size

    /**
     * For uniform layouts the list is rebuilt on every access, so each read allocates a new list.
     */
    val slots: List<CameraGridSlot>
        get() {
            if (customSlots.isNotEmpty()) {
                return customSlots
            }

            // Row-major order: for SIX (2x3), index 3 is column 0, row 1.
            return buildList {
                for (row in 0 until rows) {
                    for (column in 0 until columns) {
                        add(CameraGridSlot(column = column, row = row))
                    }
                }
            }
        }

    companion object {
        /**
         * Matching on the preference key is exact and case-sensitive, and null or unknown keys
         * fall back to FOUR, the 2x2 grid.
         */
        fun fromPreference(value: String?): CameraGridLayout =
            entries.firstOrNull { it.preferenceValue == value } ?: FOUR
    }
}
