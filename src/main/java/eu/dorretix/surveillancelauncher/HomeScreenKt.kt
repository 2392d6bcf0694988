package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Date

private fun currentPage(state: MutableIntState) = state.intValue
private fun setCurrentPage(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun readDate(state: MutableState<Date>) = state.value
private fun readNetworkUsage(state: MutableState<NetworkUsageSnapshot>) = state.value
private fun readSystemUsage(state: MutableState<SystemUsageSnapshot>) = state.value
fun readCounter(state: MutableIntState) = state.intValue
private fun readGroupFocusSlot(state: MutableIntState) = state.intValue
private fun setGroupFocusSlot(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun readGroupFocusPending(state: MutableState<Boolean>) = state.value
private fun setGroupFocusPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readTileDialog(state: MutableState<GroupTileDialog?>) = state.value
private fun setTileDialog(state: MutableState<GroupTileDialog?>, value: GroupTileDialog?) {
    state.value = value
}
private fun readPageDeleteDialogVisible(state: MutableState<Boolean>) = state.value
private fun setPageDeleteDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun focusGroupSlot(
    slotState: MutableIntState,
    pendingState: MutableState<Boolean>,
    targetSlot: Int
) {
    setGroupFocusSlot(slotState, targetSlot)
    setGroupFocusPending(pendingState, true)
}

private fun openAssignDialog(
    tileDialog: MutableState<GroupTileDialog?>,
    pageIndex: Int,
    slotIndex: Int
) {
    setTileDialog(
        tileDialog,
        GroupTileDialog(GroupTileDialogType.ASSIGN, pageIndex, slotIndex)
    )
}

private fun openRemoveDialog(
    tileDialog: MutableState<GroupTileDialog?>,
    pageIndex: Int,
    slotIndex: Int
) {
    setTileDialog(
        tileDialog,
        GroupTileDialog(GroupTileDialogType.REMOVE, pageIndex, slotIndex)
    )
}

private fun addPage(
    group: CameraGroup?,
    onChanged: (CameraGroup) -> Unit,
    currentPageState: MutableIntState
) {
    // With no group there is nothing to add to, and the current page is left unchanged.
    group ?: return
    val updatedGroup = group.addPage()
    onChanged(updatedGroup)
    // Uses the updated group's lastIndex, so the newly appended page is shown.
    setCurrentPage(currentPageState, updatedGroup.pages.lastIndex)
}

private fun previousPage(
    isRestricted: Boolean,
    onDenied: () -> Unit,
    pageCount: Int,
    currentPageState: MutableIntState
) {
    if (isRestricted) {
        onDenied()
    } else {
        // Index 0 or below wraps to the last page, e.g. with 3 pages, 0 → 2. If pageCount is 0,
        // this sets -1.
        setCurrentPage(
            currentPageState,
            if (currentPage(currentPageState) <= 0) pageCount - 1 else currentPage(currentPageState) - 1
        )
    }
}

private fun nextPage(
    isRestricted: Boolean,
    onDenied: () -> Unit,
    pageCount: Int,
    currentPageState: MutableIntState
) {
    if (isRestricted) {
        onDenied()
    } else {
        // pageCount must be positive, because % by zero throws ArithmeticException. The last page
        // wraps to 0, e.g. with 3 pages, 2 → 0.
        setCurrentPage(currentPageState, (currentPage(currentPageState) + 1) % pageCount)
    }
}

private fun closeTileDialogAndFocus(
    tileDialog: GroupTileDialog,
    dialogState: MutableState<GroupTileDialog?>,
    slotState: MutableIntState,
    pendingState: MutableState<Boolean>
) {
    setTileDialog(dialogState, null)
    // Focus returns to the slot the dialog was opened for. In group mode the grid highlights that
    // slot only while the pending flag is set.
    focusGroupSlot(slotState, pendingState, tileDialog.slotIndex)
}

internal fun assignCamera(
    onChanged: (CameraGroup) -> Unit,
    group: CameraGroup,
    tileDialog: GroupTileDialog,
    closeDialog: () -> Unit,
    cameraId: String
) {
    onChanged(
        group.assign(
            pageIndex = tileDialog.pageIndex,
            slotIndex = tileDialog.slotIndex,
            cameraId = cameraId
        )
    )
    // The change is reported before the dialog closes, so focus moves only after assignment.
    closeDialog()
}

internal fun clearSlot(
    onChanged: (CameraGroup) -> Unit,
    group: CameraGroup,
    tileDialog: GroupTileDialog,
    closeDialog: () -> Unit
) {
    onChanged(
        group.clearSlot(
            pageIndex = tileDialog.pageIndex,
            slotIndex = tileDialog.slotIndex
        )
    )
    closeDialog()
}

private fun removePage(
    group: CameraGroup,
    pageIndex: Int,
    onChanged: (CameraGroup) -> Unit,
    currentPageState: MutableIntState,
    dialogVisibleState: MutableState<Boolean>
) {
    val updatedGroup = group.removePage(pageIndex)
    onChanged(updatedGroup)
    // Clamp so that removing the last page lands on the new last one, e.g. removing index 3 of 4
    // pages gives 2. Earlier indices stay put. This reads the updated group, so it must follow
    // removePage.
    setCurrentPage(currentPageState, pageIndex.coerceAtMost(updatedGroup.pages.lastIndex))
    setPageDeleteDialogVisible(dialogVisibleState, false)
}

private fun readConfirmVisible(state: MutableState<Boolean>) = state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun HomeCameraGrid(
    layout: CameraGridLayout,
    cameras: List<ConnectedCamera?>,
    focusedCameraId: String?,
    onCameraFocused: (String) -> Unit,
    onCameraSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    groupMode: Boolean = false,
    groupFocusSlot: Int = 0,
    groupFocusPending: Boolean = false,
    onGroupSlotFocused: (Int) -> Unit = {},
    onAssignRequested: (Int) -> Unit = {},
    onRemoveRequested: (Int) -> Unit = {}
) {
    BoxWithConstraints(modifier = modifier) {
        // Cells share the available space evenly, separated by a fixed gap; slots may span several cells.
        val gap = 2.dp
        // Example: maxWidth 400dp, 2 columns, 2dp gap gives (400 - 2) / 2 = 199dp per cell.
        val cellWidth = (maxWidth - gap * (layout.columns - 1)) / layout.columns
        val cellHeight = (maxHeight - gap * (layout.rows - 1)) / layout.rows

        layout.slots.forEachIndexed { index, slot ->
            val camera = cameras.getOrNull(index)
            // With no cameras, slot 0 is still active and highlighted.
            val placeholderActive = cameras.isEmpty() && index == 0

            // A span includes the gaps it covers, e.g. 2 columns give 199 * 2 + 2 = 400dp.
            val width = cellWidth * slot.columnSpan + gap * (slot.columnSpan - 1)
            val height = cellHeight * slot.rowSpan + gap * (slot.rowSpan - 1)
            // Group mode highlights only the pending focus slot. Otherwise the highlight goes to
            // the focused camera, or to slot 0 when nothing is focused.
            val highlighted = if (groupMode) {
                groupFocusPending && index == groupFocusSlot
            } else {
                (camera?.let { it.id == focusedCameraId || (focusedCameraId == null && index == 0) } == true || placeholderActive)
            }

            CameraSlot(
                camera = camera,
                selected = highlighted,
                onFocusChanged = onCameraFocused,
                onSelected = onCameraSelected,
                modifier = Modifier
                    .offset(
                        x = (cellWidth + gap) * slot.column.toFloat(),
                        y = (cellHeight + gap) * slot.row.toFloat()
                    )
                    .width(width)
                    .height(height),
                focused = groupMode || placeholderActive,
                overrideFocus = if (groupMode) index == groupFocusSlot else null,
                index = index,
                groupMode = groupMode,
                onFocus = { onGroupSlotFocused(index) },
                onAssign = { onAssignRequested(index) },
                onRemove = { onRemoveRequested(index) }
            )
        }
    }
}
