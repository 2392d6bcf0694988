package eu.dorretix.surveillancelauncher

import org.junit.Assert.assertEquals
import org.junit.Test

/** Slot rules of a group's pages and the stored layout values. */
class CameraGroupTest {
    private val group = CameraGroup("g", "Lobby", CameraGridLayout.FOUR).addPage()

    @Test
    fun assignKeepsOneSlotPerCamera() {
        val moved = group.assign(0, 1, "a").assign(0, 2, "b").assign(1, 3, "a")
        assertEquals(listOf(listOf("", "", "b", ""), listOf("", "", "", "a")), moved.pages)
        assertEquals(listOf(listOf("", "", "", ""), listOf("", "", "", "a")), moved.clearSlot(0, 2).pages)
    }

    @Test
    fun pagesAreAddedAndRemovedButOneStays() {
        assertEquals(2, group.pages.size)
        val withCamera = group.assign(1, 0, "a")
        val removed = withCamera.removePage(0)
        assertEquals(listOf(listOf("a", "", "", "")), removed.pages)
        assertEquals(removed, removed.removePage(0))
    }

    @Test
    fun gridLayoutPreferenceValuesRoundTrip() {
        CameraGridLayout.entries.forEach { assertEquals(it, CameraGridLayout.fromPreference(it.preferenceValue)) }
        assertEquals(CameraGridLayout.FOUR, CameraGridLayout.fromPreference("5x5"))
    }
}
