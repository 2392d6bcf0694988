package eu.dorretix.surveillancelauncher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the groups are stored, named and remembered. */
@RunWith(RobolectricTestRunner::class)
class CameraGroupRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun namesClashRegardlessOfCaseAndSpacesExceptARenamedGroupsOwn() {
        val yard = CameraGroupRepository.createGroup(context, " Yard ")
        assertEquals("Yard", CameraGroupRepository.readGroups(context).single().name)
        assertEquals(CameraGroupNameProblem.DUPLICATE, CameraGroupRepository.validateName(context, "yard  "))
        assertNull(CameraGroupRepository.validateName(context, "YARD", excludedGroupId = yard.id))
    }

    @Test
    fun eachLayoutKeepsItsOwnPagesThroughTheStore() {
        val four = CameraGroupRepository.createGroup(context, "Yard").assign(0, 3, "c1")
        CameraGroupRepository.saveGroup(context, four.copy(gridLayout = CameraGridLayout.ONE).assign(0, 0, "c2"))
        val stored = CameraGroupRepository.readGroups(context).single()
        assertEquals(listOf(listOf("c2")), stored.pages)
        assertEquals(listOf(listOf("", "", "", "c1")), stored.copy(gridLayout = CameraGridLayout.FOUR).pages)
    }

    @Test
    fun deletingAGroupForgetsItOnlyWhenItWasTheRememberedOne() {
        val yard = CameraGroupRepository.createGroup(context, "Yard")
        val gate = CameraGroupRepository.createGroup(context, "Gate")
        CameraGroupRepository.writeActiveGroupId(context, yard.id)
        CameraGroupRepository.deleteGroup(context, gate.id)
        assertEquals(yard.id, CameraGroupRepository.readActiveGroupId(context))
        CameraGroupRepository.deleteGroup(context, yard.id)
        assertNull(CameraGroupRepository.readActiveGroupId(context))
        assertEquals(emptyList<CameraGroup>(), CameraGroupRepository.readGroups(context))
    }

    @Test
    fun unnamedEntriesAreSkippedAndAnUnreadableStoreHoldsNoGroups() {
        val preferences = context.getSharedPreferences("camera_groups", 0)
        preferences.edit().putString("groups", """[{"id":"a","name":" "},{"id":"b","name":"Yard"}]""").commit()
        assertEquals(listOf("Yard"), CameraGroupRepository.readGroups(context).map { it.name })
        preferences.edit().putString("groups", "[{").commit()
        assertEquals(emptyList<CameraGroup>(), CameraGroupRepository.readGroups(context))
    }
}
