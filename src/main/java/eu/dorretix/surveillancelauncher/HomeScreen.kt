package eu.dorretix.surveillancelauncher

import android.os.Debug
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import kotlinx.coroutines.delay
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A failed direct probe is remembered for 10 minutes (600_000 ms). After that the IP counts as
 * untried again.
 */
private const val REOLINK_DIRECT_PROBE_FAILURE_TTL_MS = 600_000L
private const val REOLINK_FULLSCREEN_RETRY_DELAY_MS = 2_000L

// Last failed direct probe per camera IP, in elapsedRealtime milliseconds.
private val reolinkDirectProbeFailedAtMs = ConcurrentHashMap<String, Long>()

/**
 * Unknown or blank IPs report false, because blank keys are never stored. elapsedRealtime is
 * monotonic, so changing the wall clock does not shorten or extend the 10-minute window.
 */
internal fun reolinkDirectProbeRecentlyFailed(ip: String): Boolean {
    val failedAtMs = reolinkDirectProbeFailedAtMs[ip.trim()] ?: return false
    return SystemClock.elapsedRealtime() - failedAtMs < REOLINK_DIRECT_PROBE_FAILURE_TTL_MS
}

internal fun rememberReolinkDirectProbeResult(ip: String, success: Boolean) {
    val key = ip.trim()
    if (key.isBlank()) {
        return
    }
    if (success) {
        reolinkDirectProbeFailedAtMs.remove(key)
    } else {
        reolinkDirectProbeFailedAtMs[key] = SystemClock.elapsedRealtime()
    }
}

@Composable
fun HomeScreen(
    cameras: List<ConnectedCamera>,
    gridLayout: CameraGridLayout,
    restrictedMode: Boolean,
    focusedCameraId: String?,
    onCameraFocused: (String) -> Unit,
    onCameraSelected: (String) -> Unit,
    onRestrictedPageNavigationRequested: () -> Unit,
    modifier: Modifier = Modifier,
    group: CameraGroup? = null,
    onGroupChanged: (CameraGroup) -> Unit = {}
) {
    val sortedCameras = remember(cameras) {
        cameras.sortedBy { it.position }
    }
    val sortedCamerasById = remember(cameras) {
        cameras.associateBy { camera -> camera.id }
    }
    val groupPages = group?.pages

    val pageSize = gridLayout.slotCount.coerceAtLeast(1)
    // With a group, the page count is the group's page list size. Otherwise it is cameras divided
    // by page size, rounded up. For example, 10 cameras with 4 slots gives (10 + 3) / 4 = 3 pages,
    // and 0 cameras gives 1 page.
    val pageCount = groupPages?.size ?: ((sortedCameras.size + pageSize - 1) / pageSize)
        .coerceAtLeast(1)
    // On a group or layout change, this starts on the page holding the focused camera. If no page
    // holds it, indexOfFirst gives -1, which is raised to 0.
    var currentPage by remember(group?.id, gridLayout) {
        mutableIntStateOf(
            groupPages?.indexOfFirst { pageCameraIds ->
                focusedCameraId != null && focusedCameraId in pageCameraIds
            }
                ?.coerceAtLeast(0)
                ?: 0
        )
    }
    var now by remember { mutableStateOf(Date()) }
    val context = LocalContext.current.applicationContext
    var networkUsage by remember { mutableStateOf(NetworkUsageSnapshot()) }
    var systemUsage by remember { mutableStateOf(SystemUsageSnapshot()) }
    val focusController = LocalGlobalFocusController.current
    val homeActivityGenerationState = remember { mutableIntStateOf(0) }
    var homeActivityGeneration by homeActivityGenerationState
    // currentPage can lag behind a shrinking pageCount until the effects below clamp it. Group
    // pages are therefore indexed through this clamped copy.
    val safeCurrentPage = currentPage.coerceIn(0, pageCount - 1)
    val visibleCameras = if (groupPages != null) {
        // Blank or unknown IDs map to null, so empty tiles keep their slot positions in the grid.
        groupPages[safeCurrentPage].map { cameraId -> sortedCamerasById[cameraId] }
    } else {
        sortedCameras
            .drop(currentPage * pageSize)
            .take(pageSize)
    }
    var selectedGroupSlotIndex by remember(group?.id) {
        mutableIntStateOf(
            groupPages?.getOrNull(safeCurrentPage)?.indexOf(focusedCameraId)?.coerceAtLeast(0) ?: 0
        )
    }
    // This starts as true so the grid moves focus onto the selected tile when a group is first
    // shown.
    var groupSlotFocusPending by remember(group?.id) { mutableStateOf(true) }
    var pendingGroupDialog by remember { mutableStateOf<GroupTileDialog?>(null) }
    var pendingPageDelete by remember { mutableStateOf(false) }
    val addPageFocusRequester = remember { FocusRequester() }
    val deletePageFocusRequester = remember { FocusRequester() }
    var wasPageDeleteDialogVisible by remember { mutableStateOf(false) }

    // Selects a group tile and asks the grid to move focus onto it.
    fun focusGroupSlot(slotIndex: Int) {
        selectedGroupSlotIndex = slotIndex
        groupSlotFocusPending = true
    }

    // After a group page is deleted, this pulls the stored page back onto the last page that still
    // exists.
    LaunchedEffect(pageCount, group?.id) {
        if (group != null && currentPage > pageCount - 1) {
            currentPage = pageCount - 1
        }
    }

    // Without a group, the page follows the focused camera. For example, camera index 9 with 4
    // slots is page 9 / 4 = 2.
    LaunchedEffect(pageCount, focusedCameraId, sortedCameras, pageSize) {
        if (group != null) {
            return@LaunchedEffect
        }
        val focusedIndex = sortedCameras.indexOfFirst { camera -> camera.id == focusedCameraId }
        currentPage = if (focusedIndex >= 0) {
            focusedIndex / pageSize
        } else {
            currentPage.coerceIn(0, pageCount - 1)
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            now = Date()
            delay(1_000)
        }
    }

    // Each input bumps the generation and restarts this effect. Focus frames are hidden only after
    // 10 s with no input. Generation 0 is skipped so nothing is hidden before the first input.
    LaunchedEffect(homeActivityGeneration) {
        if (homeActivityGeneration > 0) {
            delay(10_000)
            focusController.hideFocusFrames()
        }
    }

    // In restricted mode the meter shows an empty snapshot and no sampling runs.
    LaunchedEffect(context, restrictedMode) {
        if (restrictedMode) {
            networkUsage = NetworkUsageSnapshot()
            return@LaunchedEffect
        }

        var previousBytes = readAppNetworkBytes()
        var previousTimeNs = System.nanoTime()

        while (true) {
            delay(1_000)
            val currentBytes = readAppNetworkBytes()
            val currentTimeNs = System.nanoTime()
            val elapsedSeconds = (currentTimeNs - previousTimeNs) / 1_000_000_000.0
            // A negative previous reading, a counter that went backwards, or zero elapsed time all
            // report 0 instead of a bogus rate. For example, 1_250_000 bytes in 1 s is 1_250_000 ×
            // 8 / 1 / 1_000_000 = 10 Mbps.
            val processMbps = if (previousBytes < 0L || currentBytes < previousBytes || elapsedSeconds <= 0.0) {
                0.0
            } else {
                ((currentBytes - previousBytes) * 8.0 / elapsedSeconds / 1_000_000.0)
            }

            networkUsage = NetworkUsageSnapshot(
                usedMbps = processMbps.coerceAtLeast(0.0),
                availableMbps = readEstimatedAvailableBandwidthMbps(context)
            )

            previousBytes = currentBytes
            previousTimeNs = currentTimeNs
        }
    }

    LaunchedEffect(context, restrictedMode) {
        if (restrictedMode) {
            systemUsage = SystemUsageSnapshot()
            return@LaunchedEffect
        }

        // threadCpuTimeNanos counts only the thread running this effect, not the whole process.
        var previousCpuTimeNs = Debug.threadCpuTimeNanos()
        var previousTimeNs = System.nanoTime()

        while (true) {
            delay(1_000)
            val currentCpuTimeNs = Debug.threadCpuTimeNanos()
            val currentTimeNs = System.nanoTime()
            val cpuDeltaNs = (currentCpuTimeNs - previousCpuTimeNs).coerceAtLeast(0L)
            val wallDeltaNs = (currentTimeNs - previousTimeNs).coerceAtLeast(1L)
            val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
            // The CPU delta is spread across all cores. For example, 0.5 s of CPU in 1 s of wall
            // time on 4 cores gives 12.5 %. The wall delta is at least 1 ns so the division never
            // hits zero.
            val cpuUsagePercent = (cpuDeltaNs.toDouble() / wallDeltaNs.toDouble() / cores * 100.0)
                .coerceIn(0.0, 100.0)

            systemUsage = SystemUsageSnapshot(
                cpuPercent = cpuUsagePercent,
                ramPercent = readRamUsagePercent(context)
            )

            previousCpuTimeNs = currentCpuTimeNs
            previousTimeNs = currentTimeNs
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(focusController) {
                // Events are observed but not consumed, so the tiles still receive every touch.
                awaitPointerEventScope {
                    watchHomeActivity(focusController, homeActivityGenerationState)
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    return@onPreviewKeyEvent false
                }
                focusController.showFocusFrames()
                homeActivityGeneration += 1
                // Digit keys 1–9 pick pages 0–8. Keys for pages past pageCount fall through
                // unconsumed.
                val targetPage = when (event.key) {
                    Key.One -> 0
                    Key.Two -> 1
                    Key.Three -> 2
                    Key.Four -> 3
                    Key.Five -> 4
                    Key.Six -> 5
                    Key.Seven -> 6
                    Key.Eight -> 7
                    Key.Nine -> 8
                    else -> null
                }

                when {
                    // In a group, jumping to a page focuses its first tile.
                    group != null && targetPage != null && targetPage < pageCount -> {
                        currentPage = targetPage
                        focusGroupSlot(0)
                        true
                    }

                    // Without a group, jumping to a page focuses the first camera on it. That
                    // camera sits at index page × page size.
                    targetPage != null && targetPage < pageCount -> {
                        currentPage = targetPage
                        sortedCameras
                            .getOrNull(targetPage * pageSize)
                            ?.let { camera -> onCameraFocused(camera.id) }
                        true
                    }

                    else -> false
                }
            }
            .background(IMBlack)
            .padding(1.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HomeCameraGrid(
            layout = gridLayout,
            cameras = visibleCameras,
            focusedCameraId = focusedCameraId,
            onCameraFocused = onCameraFocused,
            onCameraSelected = onCameraSelected,
            groupMode = group != null,
            groupFocusSlot = selectedGroupSlotIndex,
            groupFocusPending = groupSlotFocusPending,
            onGroupSlotFocused = { slotIndex ->
                selectedGroupSlotIndex = slotIndex
                groupSlotFocusPending = false
            },
            onAssignRequested = { slotIndex ->
                pendingGroupDialog = GroupTileDialog(
                    pageIndex = safeCurrentPage,
                    slotIndex = slotIndex,
                    type = GroupTileDialogType.ASSIGN
                )
            },
            onRemoveRequested = { slotIndex ->
                pendingGroupDialog = GroupTileDialog(
                    pageIndex = safeCurrentPage,
                    slotIndex = slotIndex,
                    type = GroupTileDialogType.REMOVE
                )
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        )
        HomeStatusBar(
            date = now,
            systemSnapshot = systemUsage,
            networkSnapshot = networkUsage,
            restricted = restrictedMode,
            page = if (group != null) safeCurrentPage else currentPage,
            pageCount = pageCount,
            showGroupActions = group != null,
            addRequester = addPageFocusRequester,
            deleteRequester = deletePageFocusRequester,
            onPreviousPage = {
                if (restrictedMode) {
                    onRestrictedPageNavigationRequested()
                } else {
                    currentPage = (currentPage - 1).coerceAtLeast(0)
                }
            },
            onNextPage = {
                if (restrictedMode) {
                    onRestrictedPageNavigationRequested()
                } else {
                    currentPage = (currentPage + 1).coerceAtMost(pageCount - 1)
                }
            },
            onAdd = {
                if (group != null) {
                    // group still holds the old page list here, so its size is the index of the
                    // page just appended.
                    onGroupChanged(group.addPage())
                    currentPage = group.pages.size
                }
            },
            onDelete = {
                pendingPageDelete = true
            },
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }

    pendingGroupDialog?.let { dialog ->
        val currentGroup = group ?: return@let
        // Closing either tile dialog returns focus to the tile it was opened from.
        val dismissDialog = {
            pendingGroupDialog = null
            selectedGroupSlotIndex = dialog.slotIndex
            groupSlotFocusPending = true
        }
        val pages = currentGroup.pages
        when (dialog.type) {
            GroupTileDialogType.ASSIGN -> {
                val selectedCameraId = pages
                    .getOrNull(dialog.pageIndex)
                    ?.getOrNull(dialog.slotIndex)
                    ?.takeIf(sortedCamerasById::containsKey)
                // Each hint holds a 1-based page and slot. The tile being edited is left out. If a
                // camera sits on several tiles, the last one in page/slot order wins.
                val useHintsByCameraId = mutableMapOf<String, Pair<Int, Int>>()
                pages.forEachIndexed { pageIndex, pageCameraIds ->
                    pageCameraIds.forEachIndexed { slotIndex, cameraId ->
                        if (
                            cameraId.isNotBlank() &&
                            (pageIndex != dialog.pageIndex || slotIndex != dialog.slotIndex)
                        ) {
                            useHintsByCameraId[cameraId] = pageIndex + 1 to slotIndex + 1
                        }
                    }
                }
                val usedTileFormat = stringResource(R.string.tile_assign_used_hint)
                CameraAssignDialog(
                    cameras = sortedCameras,
                    currentCameraId = selectedCameraId,
                    usageHint = { cameraId ->
                        useHintsByCameraId[cameraId]?.let { (pageNumber, slotNumber) ->
                            String.format(Locale.getDefault(), usedTileFormat, pageNumber, slotNumber)
                        }
                    },
                    onCancel = dismissDialog,
                    onSelect = { cameraId ->
                        assignCamera(onGroupChanged, currentGroup, dialog, dismissDialog, cameraId)
                    }
                )
            }

            GroupTileDialogType.REMOVE -> {
                val selectedCameraId = pages
                    .getOrNull(dialog.pageIndex)
                    ?.getOrNull(dialog.slotIndex)
                // The name is empty when the slot is blank, missing, or holds an unknown camera.
                val cameraName = selectedCameraId
                    ?.let(sortedCamerasById::get)
                    ?.name
                    ?: ""
                CameraGroupConfirmDialog(
                    title = stringResource(R.string.tile_remove_title),
                    message = stringResource(R.string.tile_remove_message, cameraName),
                    confirmText = stringResource(R.string.camera_delete_all_confirm),
                    onCancel = dismissDialog,
                    onConfirm = {
                        clearSlot(onGroupChanged, currentGroup, dialog, dismissDialog)
                    }
                )
            }
        }
    }

    if (group != null && pendingPageDelete) {
        CameraGroupConfirmDialog(
            title = stringResource(R.string.page_delete_title),
            message = stringResource(R.string.page_delete_message),
            confirmText = stringResource(R.string.camera_delete_all_confirm),
            onCancel = { pendingPageDelete = false },
            onConfirm = {
                onGroupChanged(group.removePage(safeCurrentPage))
                currentPage = (safeCurrentPage - 1).coerceAtLeast(0)
                pendingPageDelete = false
            }
        )
    }

    // After the page-delete dialog closes, return focus to the status bar page buttons.
    LaunchedEffect(pendingPageDelete) {
        // The flag records that the dialog was shown. Without it, the first composition, where
        // pendingPageDelete is false, would also steal focus.
        if (pendingPageDelete) {
            wasPageDeleteDialogVisible = true
            return@LaunchedEffect
        }
        if (!wasPageDeleteDialogVisible) {
            return@LaunchedEffect
        }
        wasPageDeleteDialogVisible = false
        // The short delay gives the dialog time to leave before focus is requested.
        delay(80)
        // requestFocus throws when its requester is not attached. The delete button is tried when
        // more than one page exists, and the add button is used otherwise or as the fallback.
        runCatching {
            if (pageCount > 1) {
                deletePageFocusRequester.requestFocus()
            } else {
                addPageFocusRequester.requestFocus()
            }
        }.onFailure {
            runCatching { addPageFocusRequester.requestFocus() }
        }
    }

}
