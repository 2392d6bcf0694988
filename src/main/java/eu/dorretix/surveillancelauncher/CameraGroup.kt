/*
 * Keeps, per grid layout, pages of camera ids filling a group's slots, with an empty string
 * marking a free slot. Each editing method reads the normalized pages, builds a changed copy and
 * stores it under the current layout's key through withPages.
 */
package eu.dorretix.surveillancelauncher

data class CameraGroup(
    val id: String,
    val name: String,
    val gridLayout: CameraGridLayout,
    val layoutPages: Map<String, List<List<String>>> = emptyMap(),
) {
    // Pages for the current layout, each padded or truncated to the layout's slot count;
    // an empty layout yields a single blank page.
    val pages: List<List<String>> get() {
        // A layout reporting zero slots still gets one slot per page.
        val targetSize = gridLayout.slotCount.coerceAtLeast(1)
        val stored = layoutPages[gridLayout.preferenceValue] ?: emptyList()
        // With 4 slots, a stored page of 6 ids keeps its first 4, and a page of 2 ids gets two ""
        // appended.
        val normalized = stored.map { page ->
            (0 until targetSize).map { slot -> page.getOrNull(slot) ?: "" }
        }
        return normalized.ifEmpty {
            listOf((0 until targetSize).map { "" })
        }
    }

    /**
     * Only the current layout's entry is replaced; pages stored for other layouts stay as they
     * were.
     */
    fun withPages(pages: List<List<String>>): CameraGroup =
        copy(layoutPages = layoutPages + (gridLayout.preferenceValue to pages))

    // Places the camera in the given slot and clears it from any other slot.
    fun assign(pageIndex: Int, slotIndex: Int, cameraId: String): CameraGroup {
        val updated = pages.mapIndexed { pIdx, page ->
            page.mapIndexed { sIdx, value ->
                when {
                    pIdx == pageIndex && sIdx == slotIndex -> cameraId
                    // Other slots holding the same id are cleared, so the camera is left only in
                    // the target slot; a target out of range just removes it.
                    value == cameraId -> ""
                    else -> value
                }
            }
        }
        return withPages(updated)
    }

    fun clearSlot(pageIndex: Int, slotIndex: Int): CameraGroup {
        val updated = pages.mapIndexed { pIdx, page ->
            page.mapIndexed { sIdx, value ->
                if (pIdx == pageIndex && sIdx == slotIndex) "" else value
            }
        }
        return withPages(updated)
    }

    fun addPage(): CameraGroup {
        val targetSize = gridLayout.slotCount.coerceAtLeast(1)
        return withPages(pages + listOf((0 until targetSize).map { "" }))
    }

    fun removePage(pageIndex: Int): CameraGroup {
        val updated = pages
        // The last page is never removed, and an index out of range returns the group unchanged.
        if (updated.size <= 1 || pageIndex !in updated.indices) return this
        return withPages(updated.filterIndexed { idx, _ -> idx != pageIndex })
    }

    fun orderedCameraIds(): List<String> =
        pages.flatten().filter { it.isNotBlank() }
}
