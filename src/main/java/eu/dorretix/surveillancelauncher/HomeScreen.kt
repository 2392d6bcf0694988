/*
 * Builds the launcher's home screen: a paged camera grid with a status bar, the per-tile player
 * with its retry and inactivity watchdog, a Reolink player that starts on a session and can switch
 * to a direct stream, and the state helpers and error screen of the fullscreen player. HomeScreen
 * owns the page, clock, CPU, RAM and network state. It feeds the visible cameras to the grid and
 * the readings to HomeStatusBar, and opens the tile and page dialogs that report edits through
 * onGroupChanged. Each CameraSlot keeps its own loading, failure and generation state; raising the
 * generation recreates the player, and callbacks from an older generation are dropped, a rule the
 * fullscreen helpers also follow through the MutableIntState passed in by their caller. A
 * process-wide map remembers failed direct probes per IP for ten minutes.
 */
package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ten minutes. An IP whose direct probe failed counts as recently failed for this long after the
 * failure.
 */
private const val REOLINK_DIRECT_PROBE_FAILURE_TTL_MS = 600_000L
private const val REOLINK_FULLSCREEN_RETRY_DELAY_MS = 2_000L

// Last failed direct probe per camera IP, in elapsedRealtime milliseconds.
private val reolinkDirectProbeFailedAtMs = ConcurrentHashMap<String, Long>()

/**
 * Looks up the trimmed IP and compares the stored time with elapsedRealtime, which keeps counting
 * through deep sleep and ignores wall-clock changes. Example: a failure stored at 1_000_000 ms and
 * checked at 1_500_000 ms gives 500_000 < 600_000, so true. Checked at 1_700_000 ms, the
 * difference is 700_000, so false. An IP that was never recorded, or that was cleared by a
 * success, returns false.
 */
internal fun reolinkDirectProbeRecentlyFailed(ip: String): Boolean {
    val failedAtMs = reolinkDirectProbeFailedAtMs[ip.trim()] ?: return false
    return SystemClock.elapsedRealtime() - failedAtMs < REOLINK_DIRECT_PROBE_FAILURE_TTL_MS
}

/**
 * Records the outcome of a direct probe. It uses the same trimmed key as the lookup, so the same
 * IP with and without surrounding spaces shares one entry.
 */
internal fun rememberReolinkDirectProbeResult(ip: String, success: Boolean) {
    val key = ip.trim()
    if (key.isBlank()) {
        return
    }
    // A success removes the entry, so later probes of that IP are not reported as recently failed.
    // A failure overwrites any older timestamp, which restarts the ten-minute window.
    if (success) {
        reolinkDirectProbeFailedAtMs.remove(key)
    } else {
        reolinkDirectProbeFailedAtMs[key] = SystemClock.elapsedRealtime()
    }
}

/**
 * Pages come either from the group's explicit page lists or, without a group, from the
 * position-sorted cameras cut into slices of the layout's slot count. Digit keys jump to pages.
 * Every key press shows the focus frames and raises an activity counter; the pointer watcher is
 * handed the same counter state, and each change to it schedules hiding the frames ten seconds
 * later. Group mode adds tile assign and remove dialogs and page add and delete.
 */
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
    // Remembered per cameras list, so the sort and the id map are rebuilt only when a new list
    // instance arrives.
    val sortedCameras = remember(cameras) {
        cameras.sortedBy { it.position }
    }
    val camerasById = remember(cameras) {
        cameras.associateBy { camera -> camera.id }
    }
    val groupPages = group?.pages

    // At least one slot per page, so the page-count division below never divides by zero.
    val pageSize = gridLayout.slotCount.coerceAtLeast(1)
    // In group mode this is the number of group page lists. Otherwise it is the ceiling of cameras
    // over page size, at least 1: 7 cameras with 4 slots give (7 + 3) / 4 = 2 pages, and 0 cameras
    // still give 1 page.
    val pageCount = groupPages?.size ?: ((sortedCameras.size + pageSize - 1) / pageSize)
        .coerceAtLeast(1)
    // Reset when the group or the layout changes. In group mode it starts on the first page that
    // contains the focused camera; indexOfFirst gives -1 when no page does or nothing is focused,
    // and that is raised to 0. Without a group it starts at 0, and the follow-focus effect below
    // moves it.
    var currentPage by remember(group?.id, gridLayout) {
        mutableIntStateOf(
            groupPages?.indexOfFirst { pageCameraIds ->
                focusedCameraId != null && focusedCameraId in pageCameraIds
            }
                ?.coerceAtLeast(0)
                ?: 0
        )
    }
    // Clock value shown in the status bar, replaced every second by the loop below.
    var now by remember { mutableStateOf(Date()) }
    val context = LocalContext.current.applicationContext
    // Latest network and system readings. Both are reset to empty snapshots in restricted mode.
    var networkUsage by remember { mutableStateOf(NetworkUsageSnapshot()) }
    var systemUsage by remember { mutableStateOf(SystemUsageSnapshot()) }
    val focusController = LocalGlobalFocusController.current
    // Kept as a state object as well as through the delegate. The pointer watcher is handed the
    // state itself, while the key handler increments it through the delegate.
    val homeActivityGenerationState = remember { mutableIntStateOf(0) }
    var homeActivityGeneration by homeActivityGenerationState
    // Current page clamped into 0..pageCount-1, used to index group pages. currentPage itself can
    // be out of range after pages shrink, until the group-mode clamp effect runs.
    val safeCurrentPage = currentPage.coerceIn(0, pageCount - 1)
    // Group slots are resolved to cameras by id. An id with no matching camera yields a null
    // entry, so the slot keeps its position in the list.
    val visibleCameras = if (groupPages != null) {
        groupPages[safeCurrentPage].map { cameraId -> camerasById[cameraId] }
    } else {
        // Without a group, the page is a slice of the sorted list: page 1 with 4 slots takes the
        // cameras at indexes 4 to 7, and the last page can hold fewer.
        sortedCameras
            .drop(currentPage * pageSize)
            .take(pageSize)
    }
    // The group tile that should get focus, reset per group. indexOf gives -1 when the focused
    // camera is not on the current page; that is raised to 0, so the first tile is chosen.
    var selectedGroupSlotIndex by remember(group?.id) {
        mutableIntStateOf(
            groupPages?.getOrNull(safeCurrentPage)?.indexOf(focusedCameraId)?.coerceAtLeast(0) ?: 0
        )
    }
    // True while the grid still has to move focus onto selectedGroupSlotIndex; the grid clears it
    // through onGroupSlotFocused. It starts true, so a newly shown group places focus on its first
    // composition.
    var groupSlotFocusPending by remember(group?.id) { mutableStateOf(true) }
    // The tile dialog to show, or null. The page-delete dialog uses its own flag instead.
    var pendingGroupDialog by remember { mutableStateOf<GroupTileDialog?>(null) }
    var pendingPageDelete by remember { mutableStateOf(false) }
    val addPageFocusRequester = remember { FocusRequester() }
    val deletePageFocusRequester = remember { FocusRequester() }
    // Remembers that the page-delete dialog was open. The focus effect at the end therefore acts
    // only on the open-to-closed change, not on the first composition.
    var wasPageDeleteDialogVisible by remember { mutableStateOf(false) }

    // Selects a group tile and asks the grid to move focus onto it.
    fun focusGroupSlot(slotIndex: Int) {
        selectedGroupSlotIndex = slotIndex
        // The flag is set even when the index did not change, so the grid moves focus again, for
        // example back to slot 0 after a page jump.
        groupSlotFocusPending = true
    }

    // In group mode, moves the page back onto the last existing page after pages were removed:
    // page index 3 with 3 pages becomes 2. The keys make it rerun after every page-count or group
    // change.
    LaunchedEffect(pageCount, group?.id) {
        if (group != null && currentPage > pageCount - 1) {
            currentPage = pageCount - 1
        }
    }

    // Without a group, follows the focused camera: the page becomes its sorted index divided by
    // the page size, so index 5 with 4 slots gives page 1. If the focused camera is not in the
    // list, the current page is only clamped into range.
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

    // Ticks the clock once per second for as long as HomeScreen stays composed.
    LaunchedEffect(Unit) {
        while (true) {
            now = Date()
            delay(1_000)
        }
    }

    // Restarted on every activity increment, which cancels the pending delay. The frames are
    // hidden only after 10 seconds with no further increment. The starting value 0 schedules
    // nothing, so the frames stay as they are until the first activity.
    LaunchedEffect(homeActivityGeneration) {
        if (homeActivityGeneration > 0) {
            delay(10_000)
            focusController.hideFocusFrames()
        }
    }

    // Samples this app's traffic once per second and converts it to Mbps. A change of
    // restrictedMode cancels the loop. In restricted mode the readout is emptied and no sampling
    // runs.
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
            // Reports 0 when the counters are unsupported (readAppNetworkBytes returns -1), when
            // the count went backwards, or when no time passed. Otherwise bits per second in
            // millions: 250_000 bytes over 1.0 s give 250_000 * 8 / 1 / 1_000_000 = 2.0 Mbps.
            val processMbps = if (previousBytes < 0L || currentBytes < previousBytes || elapsedSeconds <= 0.0) {
                0.0
            } else {
                ((currentBytes - previousBytes) * 8.0 / elapsedSeconds / 1_000_000.0)
            }

            // The available bandwidth is read again from the active network on every tick and may
            // be null.
            networkUsage = NetworkUsageSnapshot(
                usedMbps = processMbps.coerceAtLeast(0.0),
                availableMbps = readEstimatedAvailableBandwidthMbps(context)
            )

            // The new reading becomes the baseline even after an unsupported or backwards sample,
            // so the next tick compares against it.
            previousBytes = currentBytes
            previousTimeNs = currentTimeNs
        }
    }

    // Samples the process's CPU share and the device's RAM use once per second. Restricted mode
    // clears the readout and skips sampling.
    LaunchedEffect(context, restrictedMode) {
        if (restrictedMode) {
            systemUsage = SystemUsageSnapshot()
            return@LaunchedEffect
        }

        // The whole process's CPU time, in ms, so that the decoders' threads count as well.
        var previousCpuTimeNs = android.os.Process.getElapsedCpuTime() * 1_000_000L
        var previousTimeNs = System.nanoTime()

        while (true) {
            delay(1_000)
            // getElapsedCpuTime reports milliseconds. Multiplying by 1_000_000 puts it on the same
            // nanosecond scale as System.nanoTime.
            val currentCpuTimeNs = android.os.Process.getElapsedCpuTime() * 1_000_000L
            val currentTimeNs = System.nanoTime()
            // Both deltas have a floor. The wall-time delta has a floor of 1 ns, so a clock that
            // did not advance cannot cause a division by zero.
            val cpuDeltaNs = (currentCpuTimeNs - previousCpuTimeNs).coerceAtLeast(0L)
            val wallDeltaNs = (currentTimeNs - previousTimeNs).coerceAtLeast(1L)
            val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
            // CPU time over wall time, spread over all cores: 2 s of CPU in 1 s of wall time on 4
            // cores gives 2 / 1 / 4 * 100 = 50%. The result is clamped to 0..100.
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
                // Restarted when the focus controller changes. The watcher receives the same
                // activity counter state that the key handler increments.
                awaitPointerEventScope {
                    watchHomeActivity(focusController, homeActivityGenerationState)
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Key releases are not handled and pass on to the focused children.
                    return@onPreviewKeyEvent false
                }
                // Runs in the preview pass, before any focused child sees the key. Every key press
                // counts as activity and shows the focus frames, even when the key is then passed
                // on.
                focusController.showFocusFrames()
                homeActivityGeneration += 1
                // Digit keys 1 to 9 map to page indexes 0 to 8. Any other key leaves targetPage
                // null.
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
                    // In restricted mode a page key asks for the licence, as the page arrows do.
                    restrictedMode && targetPage != null && targetPage < pageCount -> {
                        // Only digits for existing pages are handled: with 3 pages, key 5 (index
                        // 4) falls through to false and continues to the children. In restricted
                        // mode the digit is consumed without changing the page.
                        onRestrictedPageNavigationRequested()
                        true
                    }

                    group != null && targetPage != null && targetPage < pageCount -> {
                        // Group mode jumps to the page and asks the grid to focus its first tile.
                        // Returning true consumes the key.
                        currentPage = targetPage
                        focusGroupSlot(0)
                        true
                    }

                    // Without a group, jumps to the page and focuses its first camera, at the page
                    // index times the page size: key 3 with 4 slots focuses sorted index 8. If no
                    // camera sits at that index nothing is focused, but the key is still consumed.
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
        // The grid gets the visible slice plus the focus and dialog callbacks. Dialog requests
        // record the clamped current page, so each dialog edits the page that was on screen.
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
        // Group mode shows the clamped page index. Without a group, currentPage is shown as it is.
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
                    // The page arrows stop at the first and last page instead of wrapping around.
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
                    // group is the snapshot from this composition, so group.pages is the list
                    // before the add and its size is one past the old last index. If that page
                    // does not exist in the next composition, the group-mode clamp effect pulls
                    // currentPage back.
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

    // Renders the pending tile dialog. Without a group nothing is shown, but the pending value is
    // kept.
    pendingGroupDialog?.let { dialog ->
        val currentGroup = group ?: return@let
        // Closing either way clears the dialog and asks the grid to focus the tile the dialog was
        // opened from.
        val dismissDialog = {
            pendingGroupDialog = null
            selectedGroupSlotIndex = dialog.slotIndex
            groupSlotFocusPending = true
        }
        val pages = currentGroup.pages
        when (dialog.type) {
            GroupTileDialogType.ASSIGN -> {
                // The tile's current camera, but only if it still matches a known camera. An
                // out-of-range index or an unknown id gives null.
                val selectedCameraId = pages
                    .getOrNull(dialog.pageIndex)
                    ?.getOrNull(dialog.slotIndex)
                    ?.takeIf(camerasById::containsKey)
                // Maps each camera to the 1-based page and slot of another tile where it already
                // sits, leaving out the tile being edited. When a camera sits in several tiles,
                // the last one in page and slot order wins. Example: a camera at page index 1,
                // slot index 2 gets the hint (2, 3).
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
                // The format string is read here because usageHint is a plain lambda, and
                // stringResource cannot be called inside it.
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
                // Unlike the assign case, the id is not checked against known cameras. An unknown
                // id leaves the name empty in the message.
                val selectedCameraId = pages
                    .getOrNull(dialog.pageIndex)
                    ?.getOrNull(dialog.slotIndex)
                val cameraName = selectedCameraId
                    ?.let(camerasById::get)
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

    // Shown only in group mode. Confirming removes the clamped current page and steps back one
    // page, so deleting page index 3 lands on 2 and deleting page 0 stays on 0.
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
        // While the dialog is open, the effect only records that it was shown.
        if (pendingPageDelete) {
            wasPageDeleteDialogVisible = true
            return@LaunchedEffect
        }
        if (!wasPageDeleteDialogVisible) {
            return@LaunchedEffect
        }
        wasPageDeleteDialogVisible = false
        // Waits 80 ms after the dialog closes before moving focus to the status bar buttons.
        delay(80)
        // requestFocus on a FocusRequester that is not attached to a composed node throws, which
        // is why the request is wrapped.
        runCatching {
            // The delete button is composed only when there is more than one page, so with one
            // page the add button is the target. pageCount is the value from the composition that
            // launched this effect.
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

// One camera tile: focus handling, stream retry and watchdog effects,
// the player view, and the assign and remove action buttons.
@Composable
internal fun CameraSlot(
    camera: ConnectedCamera?,
    selected: Boolean,
    onFocusChanged: (String) -> Unit,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    overrideFocus: Boolean? = null,
    index: Int = 0,
    groupMode: Boolean = false,
    onFocus: () -> Unit = {},
    onAssign: () -> Unit = {},
    onRemove: () -> Unit = {},
) {
    // Whether the tile itself holds focus, and whether either overlay button does. The action row
    // stays visible while either is true.
    var tileFocused by remember { mutableStateOf(false) }
    var overlayFocused by remember { mutableStateOf(false) }
    // A tile takes focus when it has a camera or when the caller marks it focused, as with an
    // empty group slot that should still be selectable.
    val isFocusTarget = camera != null || focused
    // A new requester is created per camera id, so a changed camera gets a fresh one.
    val focusRequester = remember(camera?.id) { FocusRequester() }
    val assignFocusRequester = remember { FocusRequester() }
    val removeFocusRequester = remember { FocusRequester() }
    val globalFocus = LocalGlobalFocusController.current
    val focusFramesVisible = globalFocus.focusFramesVisible
    val notSelectedLabel = stringResource(R.string.camera_not_selected)
    val assignCameraLabel = stringResource(R.string.tile_assign_camera)
    val removeCameraLabel = stringResource(R.string.tile_remove_camera)
    // Empty when there is no camera or no effective URL. Reolink UID cameras are judged by their
    // UID instead of the URL.
    val cameraStreamUrl = camera?.effectiveStreamUrl().orEmpty()
    val isReolinkUid = camera?.connectionType == CameraConnectionType.REOLINK_UID
    val hasVisibleStream = camera != null && (
        if (isReolinkUid) camera.reolinkUid.isNotBlank() else cameraStreamUrl.isNotBlank()
    )
    val activeBorder = globalFocusFrameVisible(tileFocused)

    // All stream state is keyed on the camera and its stream source. Switching the camera, the URL
    // or the connection type resets loading, failure, generation, activity time and retry count.
    // Loading starts true only when there is something to play.
    var streamLoading by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(hasVisibleStream) }
    var streamFailedFlag by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(false) }
    // The player generation. Each increment recreates the player through key() below and restarts
    // the watchdog.
    var streamRefreshNonce by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableIntStateOf(0) }
    var lastStreamActivityAtNanos by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(System.nanoTime()) }
    // Index into REOLINK_RETRY_DELAYS_MS. It is reset to 0 when a Reolink player becomes ready.
    var reolinkRetryAttempt by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableIntStateOf(0) }

    // Group slots are registered by index, because a slot may be empty; camera tiles are
    // registered by camera id. When overrideFocus is given, it replaces selected as the enabling
    // condition.
    RegisterGlobalFocusRestorer(
        key = if (groupMode) "home_group_slot_$index" else "home_camera_${camera?.id.orEmpty()}",
        focusRequester = focusRequester,
        enabled = isFocusTarget && (overrideFocus ?: selected)
    )

    // Pulls focus onto the tile when it becomes selected, and again when its camera changes while
    // it is selected.
    LaunchedEffect(camera?.id, selected, isFocusTarget) {
        if (isFocusTarget && selected) focusRequester.requestFocus()
    }

    // After a failure, wait and then restart the player.
    LaunchedEffect(camera?.id, cameraStreamUrl, isReolinkUid, streamFailedFlag) {
        // Runs when the failure flag turns true. Because the flag is a key, clearing it cancels a
        // pending retry.
        if (camera == null || !hasVisibleStream || !streamFailedFlag) return@LaunchedEffect
        // Reolink UID cameras back off through the table, with the index capped at its last entry:
        // attempts 0, 1, 2 and 3 wait 3_000, 6_000, 15_000 and 15_000 ms. Other cameras always
        // wait 15 s.
        val retryDelay = if (isReolinkUid) {
            REOLINK_RETRY_DELAYS_MS[reolinkRetryAttempt.coerceAtMost(REOLINK_RETRY_DELAYS_MS.lastIndex)]
        } else {
            LAST_RESORT_RETRY_MS
        }
        // The attempt counter is raised before the wait, so the next failure picks the next delay.
        if (isReolinkUid) reolinkRetryAttempt++
        delay(retryDelay)
        // Checked again after the wait. A restart marks the tile as loading, clears the failure
        // and resets the activity clock, so the watchdog does not fire at once on the new player.
        if (streamFailedFlag) {
            streamLoading = true
            streamFailedFlag = false
            lastStreamActivityAtNanos = System.nanoTime()
            streamRefreshNonce++
        }
    }

    // Restarts the player once when the stream shows no activity for too long.
    LaunchedEffect(camera?.id, cameraStreamUrl, isReolinkUid, streamRefreshNonce) {
        // Restarted per generation, so each new player gets its own watchdog loop.
        if (camera == null || !hasVisibleStream) return@LaunchedEffect
        // The limits are in ms and are converted to nanoseconds to compare with System.nanoTime:
        // 10_000 ms becomes 10_000_000_000 ns.
        val inactivityLimit = if (isReolinkUid) REOLINK_INACTIVITY_MS * 1_000_000L else VLC_INACTIVITY_MS * 1_000_000L
        // Reolink is checked every 2 s against a 10 s limit; VLC is checked every 15 s against 15
        // s. A stalled VLC stream is therefore caught between 15 and about 30 s after its last
        // activity.
        val interval = if (isReolinkUid) REOLINK_CHECK_INTERVAL_MS else VLC_INACTIVITY_MS
        while (true) {
            delay(interval)
            // Loading and failure are handled elsewhere, by the player callbacks and the retry
            // effect, so the watchdog skips those ticks.
            if (streamLoading || streamFailedFlag) continue
            if (System.nanoTime() - lastStreamActivityAtNanos < inactivityLimit) continue
            // Restarts by raising the generation. The loop then ends, because the new nonce
            // relaunches this effect anyway.
            streamLoading = true
            lastStreamActivityAtNanos = System.nanoTime()
            streamRefreshNonce++
            break
        }
    }

    Box(
        modifier = modifier
            .background(IMNearBlack)
            .border(
                width = if (activeBorder) 3.dp else 0.dp,
                color = if (activeBorder) IMRed else Color.Transparent
            )
            .then(
                if (groupMode) {
                    // In group mode, pressing Down on the focused tile moves focus to the assign
                    // button. The key is consumed only if that focus request did not throw.
                    Modifier.onPreviewKeyEvent { event ->
                        if (tileFocused && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                            runCatching { assignFocusRequester.requestFocus() }.isSuccess
                        } else {
                            false
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (camera != null) {
                    // A tile with a camera: gaining focus reports the camera id and calls onFocus,
                    // and a click selects the camera.
                    Modifier
                        .focusRequester(focusRequester)
                        .visibleFocusTarget()
                        .globalOnFocusChanged { isFocused ->
                            tileFocused = isFocused
                            if (isFocused) {
                                onFocusChanged(camera.id)
                                onFocus()
                            }
                        }
                        .clickable { onSelected(camera.id) }
                        .semantics { contentDescription = camera.name }
                } else if (focused && groupMode) {
                    // An empty group slot that may take focus: a click opens the assign flow, and
                    // the not-selected text serves as its label.
                    Modifier
                        .focusRequester(focusRequester)
                        .visibleFocusTarget()
                        .globalOnFocusTransition { isFocused ->
                            tileFocused = isFocused
                            if (isFocused) {
                                onFocus()
                            }
                        }
                        .clickable(onClick = onAssign)
                        .semantics { contentDescription = notSelectedLabel }
                } else if (focused) {
                    // An empty focused slot outside group mode can take focus but has no click
                    // action.
                    Modifier
                        .focusRequester(focusRequester)
                        .visibleFocusTarget()
                        .globalOnFocusChanged { isFocused ->
                            tileFocused = isFocused
                        }
                        .focusable()
                } else {
                    // In every other case the tile does not take focus.
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        when {
            camera == null -> {
                Text(
                    text = notSelectedLabel,
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFFB7BBC2),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            !hasVisibleStream -> {
                Text(
                    text = stringResource(R.string.camera_stream_unavailable),
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFFB7BBC2),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            else -> {
                // The generation captured for this player. Its callbacks compare it with the live
                // nonce and are ignored once a newer player exists; for example, a late error from
                // generation 2 arriving after the nonce became 3 is dropped.
                val generation = streamRefreshNonce
                // A new player instance is created whenever the generation changes.
                key(camera.id, cameraStreamUrl, isReolinkUid, generation) {
                    if (isReolinkUid) {
                        ReolinkUidCameraPlayer(
                            camera = camera,
                            modifier = Modifier.fillMaxSize(),
                            onPlayerReady = {
                                if (streamRefreshNonce == generation) {
                                    streamLoading = false
                                    streamFailedFlag = false
                                    lastStreamActivityAtNanos = System.nanoTime()
                                    // A ready Reolink player resets the back-off, so its next
                                    // failure waits 3 s again.
                                    reolinkRetryAttempt = 0
                                }
                            },
                            onPlayerError = {
                                if (streamRefreshNonce == generation) {
                                    streamLoading = false
                                    streamFailedFlag = true
                                }
                            },
                            onPlayerActivity = {
                                if (streamRefreshNonce == generation) {
                                    lastStreamActivityAtNanos = System.nanoTime()
                                }
                            }
                        )
                    } else {
                        VlcCameraPlayer(
                            camera = camera,
                            streamUrl = cameraStreamUrl,
                            modifier = Modifier.fillMaxSize(),
                            onStarted = {
                                if (streamRefreshNonce == generation) {
                                    streamLoading = false
                                    streamFailedFlag = false
                                    lastStreamActivityAtNanos = System.nanoTime()
                                }
                            },
                            onError = {
                                if (streamRefreshNonce == generation) {
                                    streamLoading = false
                                    streamFailedFlag = true
                                }
                            },
                            onActivity = {
                                if (streamRefreshNonce == generation) {
                                    lastStreamActivityAtNanos = System.nanoTime()
                                }
                            }
                        )
                    }
                }
                when {
                    // The overlays are drawn over the player inside the same Box, so the player
                    // stays composed under the spinner or the failure text.
                    streamLoading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(IMBlack),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }

                    streamFailedFlag -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(IMBlack),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.camera_stream_unavailable),
                                modifier = Modifier.padding(12.dp),
                                color = Color(0xFFB7BBC2),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }

        // The name tag passes the camera's position and name to the camera_tile_position string.
        if (camera?.showNameInViews == true) {
            Text(
                text = stringResource(R.string.camera_tile_position, camera.position, camera.name),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color(0xB3000000))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium
            )
        }

        // The action row is composed only in group mode while the tile or one of its buttons holds
        // focus. Alpha 0 while the frames are hidden keeps the buttons composed but invisible.
        if (groupMode && (tileFocused || overlayFocused)) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp)
                    .alpha(if (focusFramesVisible) 1f else 0f)
                    .background(Color(0xB3000000), RoundedCornerShape(10.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A focus flag per button. overlayFocused is computed from both flags, so moving
                // between the buttons does not close the row.
                var assignFocused by remember { mutableStateOf(false) }
                var removeFocused by remember { mutableStateOf(false) }
                GroupIconButton(
                    icon = GroupActionIcon.Plus,
                    label = assignCameraLabel,
                    modifier = Modifier.onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            // Up returns to the tile. Right reaches the remove button only when it
                            // exists, which is when the slot has a camera.
                            Key.DirectionUp -> { focusRequester.requestFocus(); true }
                            Key.DirectionRight -> {
                                if (camera != null) {
                                    removeFocusRequester.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    },
                    size = 32.dp,
                    focusRequester = assignFocusRequester,
                    onFocusChanged = {
                        assignFocused = it
                        overlayFocused = it || removeFocused
                    },
                    onClick = onAssign
                )
                // The remove button appears only for a filled slot. Left goes back to the assign
                // button.
                if (camera != null) {
                    GroupIconButton(
                        icon = GroupActionIcon.Delete,
                        label = removeCameraLabel,
                        modifier = Modifier.onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            when (event.key) {
                                Key.DirectionUp -> { focusRequester.requestFocus(); true }
                                Key.DirectionLeft -> { assignFocusRequester.requestFocus(); true }
                                else -> false
                            }
                        },
                        size = 32.dp,
                        focusRequester = removeFocusRequester,
                        onFocusChanged = {
                            removeFocused = it
                            overlayFocused = it || assignFocused
                        },
                        onClick = onRemove
                    )
                }
            }
        }
    }
}

/**
 * Back-off delays for Reolink UID retries, indexed by the attempt counter and capped at the last
 * entry.
 */
private val REOLINK_RETRY_DELAYS_MS = longArrayOf(3_000L, 6_000L, 15_000L)
/**
 * The VLC no-activity limit, which also serves as its check interval.
 */
private const val VLC_INACTIVITY_MS = 15_000L
/**
 * The Reolink no-activity limit, checked every REOLINK_CHECK_INTERVAL_MS.
 */
private const val REOLINK_INACTIVITY_MS = 10_000L
private const val REOLINK_CHECK_INTERVAL_MS = 2_000L
/**
 * The fixed retry delay for streams that are not Reolink UID streams.
 */
private const val LAST_RESORT_RETRY_MS = 15_000L

// Plays a Reolink camera through a Baichuan session, or through a direct stream URL once
// a direct camera has been recovered from the session.
@Composable
internal fun ReolinkBaichuanCameraPlayer(
    camera: ConnectedCamera,
    modifier: Modifier = Modifier,
    quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM,
    label: String? = null,
    directProbeIp: String? = null,
    onStreamReady: () -> Unit,
    onStreamUnavailable: () -> Unit,
    onStreamError: () -> Unit,
    onStreamActivity: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while playing through the session; the direct probe receives this state and can set a
    // direct camera in it. It is keyed on the camera's id, address and credentials, so changing
    // any of them resets it to null and returns to the session branch.
    val resolvedCameraState = remember(camera.id, camera.ipAddress, camera.username, camera.password) {
        mutableStateOf<ConnectedCamera?>(null)
    }
    val resolvedCamera = resolvedCameraState.value

    // The direct branch returns early, so the session code below leaves composition and its
    // DisposableEffect disposes the session.
    if (resolvedCamera != null) {
        // Picks the direct stream: first the requested quality if it is marked available and not
        // blank, then the other quality if it is marked available and not blank, then the
        // requested URL if not blank, and finally the other URL, which may be blank. Example: with
        // SUBSTREAM requested, the substream not marked available and the mainstream marked and
        // set, the mainstream is played.
        val directUrl = when (quality) {
            ReolinkBaichuanStreamQuality.MAINSTREAM -> {
                when {
                    resolvedCamera.mainStreamAvailable && resolvedCamera.mainStreamUrl.isNotBlank() ->
                        resolvedCamera.mainStreamUrl

                    resolvedCamera.subStreamAvailable && resolvedCamera.subStreamUrl.isNotBlank() ->
                        resolvedCamera.subStreamUrl

                    resolvedCamera.mainStreamUrl.isNotBlank() -> resolvedCamera.mainStreamUrl
                    else -> resolvedCamera.subStreamUrl
                }
            }
            ReolinkBaichuanStreamQuality.SUBSTREAM -> {
                when {
                    resolvedCamera.subStreamAvailable && resolvedCamera.subStreamUrl.isNotBlank() ->
                        resolvedCamera.subStreamUrl

                    resolvedCamera.mainStreamAvailable && resolvedCamera.mainStreamUrl.isNotBlank() ->
                        resolvedCamera.mainStreamUrl

                    resolvedCamera.subStreamUrl.isNotBlank() -> resolvedCamera.subStreamUrl
                    else -> resolvedCamera.mainStreamUrl
                }
            }
        }
        // A blank result means there is no usable URL, so the player reports unavailable instead
        // of starting VLC.
        if (directUrl.isNotBlank()) {
            VlcCameraPlayer(
                camera = resolvedCamera,
                streamUrl = directUrl,
                modifier = modifier,
                onStarted = onStreamReady,
                onError = onStreamError,
                onActivity = onStreamActivity
            )
        } else {
            onStreamUnavailable()
        }
        return
    }

    // Recreated when the UID, the credentials or the quality change. The old session is disposed
    // by the DisposableEffect keyed on it.
    val rtspSession = remember(camera.id, camera.reolinkUid, camera.username, camera.password, quality) {
        // lateinit lets onReolinkLocalIp refer to the client that this same expression creates.
        lateinit var createdClient: RemoteMediaSessionClient
        createdClient = RemoteMediaSessionClient(
            context = context.applicationContext,
            onReady = {
                when (quality) {
                    // On ready, stores in preferences that this quality works for this camera,
                    // then reports ready.
                    ReolinkBaichuanStreamQuality.MAINSTREAM ->
                        SurveillancePreferences.markConnectedCameraStreamAvailable(
                            context.applicationContext,
                            camera.id,
                            mainStreamAvailable = true
                        )
                    ReolinkBaichuanStreamQuality.SUBSTREAM ->
                        SurveillancePreferences.markConnectedCameraStreamAvailable(
                            context.applicationContext,
                            camera.id,
                            subStreamAvailable = true
                        )
                }
                onStreamReady()
            },
            onFailed = onStreamError,
            onActivity = onStreamActivity,
            onReolinkLocalIp = { mappedLocalIp ->
                // The session reported a local address: probe it for a direct stream. On success
                // the next composition moves onto the direct branch; the session composition then
                // leaves and its DisposableEffect releases it. Otherwise the session continues.
                scope.launch {
                    reolinkDirectProbe(directProbeIp, mappedLocalIp, createdClient, camera, context, resolvedCameraState)
                }
            }
        )
        createdClient
    }

    // Binds the session when it is created and disposes it when it is replaced or when this
    // composable leaves.
    DisposableEffect(rtspSession) {
        rtspSession.bind()
        onDispose {
            rtspSession.dispose()
        }
    }

    // A new session gets a new SurfaceView, whose surfaceCreated starts it.
    key(rtspSession) {
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            // The view size has a floor of 1, so the session never gets a zero
                            // dimension before layout.
                            rtspSession.startReolink(
                                holder.surface,
                                this@apply.width.coerceAtLeast(1),
                                this@apply.height.coerceAtLeast(1),
                                camera.reolinkUid,
                                camera.username,
                                camera.password,
                                quality
                            )
                        }

                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                            rtspSession.resize(
                                width = width.coerceAtLeast(1),
                                height = height.coerceAtLeast(1)
                            )
                        }

                        // When the surface is destroyed, playback is cleared; a later
                        // surfaceCreated calls startReolink again.
                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            rtspSession.clearPlayback()
                        }
                    })
                }
            },
            modifier = modifier,
            update = { surfaceView ->
                rtspSession.resize(
                    width = surfaceView.width.coerceAtLeast(1),
                    height = surfaceView.height.coerceAtLeast(1)
                )
            }
        )
    }
}

/**
 * Thin accessors for the fullscreen player's shared state, used by the functions below.
 */
private fun readPlayerVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writePlayerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readStreamQuality(state: MutableState<FullscreenStreamQuality>): FullscreenStreamQuality {
    return state.value
}
private fun writeStreamQuality(state: MutableState<FullscreenStreamQuality>, quality: FullscreenStreamQuality) {
    state.value = quality
}

private fun readStreamLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeStreamLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}
private fun readStreamFailed(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writeStreamFailed(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}

private fun readPlayerReportedFailure(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun writePlayerReportedFailure(state: MutableState<Boolean>, failed: Boolean) {
    state.value = failed
}

private fun readPlayerGeneration(state: MutableIntState): Int {
    return state.intValue
}
private fun writePlayerGeneration(state: MutableIntState, generation: Int) {
    state.intValue = generation
}

private fun readReolinkAttempt(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Switches the fullscreen stream quality. The player is hidden and marked loading at once; 180 ms
 * later the quality is set, the generation raised and the player shown again. Callbacks from the
 * old player stop counting once the generation has been raised.
 */
private fun switchTo(
    scope: CoroutineScope,
    streamQuality: MutableState<FullscreenStreamQuality>,
    playerVisible: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    streamLoading: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
    playerGeneration: MutableIntState,
    quality: FullscreenStreamQuality
) {
    // Nothing to do when this quality is already playing without a failure.
    if (quality == readStreamQuality(streamQuality) &&
        readPlayerVisible(playerVisible) &&
        !readStreamFailed(streamFailed)
    ) {
        return
    }

    // Both failure flags are cleared before the switch, so it starts from a plain loading state.
    writeStreamLoading(streamLoading, true)
    writeStreamFailed(streamFailed, false)
    writePlayerReportedFailure(playerReportedFailure, false)
    writePlayerVisible(playerVisible, false)
    // The delayed step runs in the caller's scope and is cancelled with it.
    scope.launch {
        delay(180)
        writeStreamQuality(streamQuality, quality)
        writePlayerGeneration(playerGeneration, readPlayerGeneration(playerGeneration) + 1)
        writePlayerVisible(playerVisible, true)
    }
}

/**
 * Marks the current generation as playing and reports the camera through onSelect. Example: a
 * ready call carrying generation 4 while the state holds 5 is dropped.
 */
internal fun onPlayerReady(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
) {
    // Callbacks from an older player generation are ignored.
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, false)
        writePlayerReportedFailure(playerReportedFailure, false)
        onSelect(camera.id)
    }
}

/**
 * A failure of the current generation is not shown as failed. Loading stays on while the retry
 * runs with the same generation and the unchanged retryCount.
 */
internal fun onPlayerFailure(
    generation: Int,
    scope: CoroutineScope,
    playerGeneration: MutableIntState,
    playerReportedFailure: MutableState<Boolean>,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    retryCount: Int,
    camera: ConnectedCamera,
    reolinkAttempt: MutableIntState,
) {
    // Stale generations are ignored. For the current one, the retry is launched in the caller's
    // scope, so it is cancelled together with that scope.
    if (generation == readPlayerGeneration(playerGeneration)) {
        writePlayerReportedFailure(playerReportedFailure, true)
        writeStreamLoading(streamLoading, true)
        writeStreamFailed(streamFailed, false)
        scope.launch {
            cameraFullscreenReolinkRetry(
                activeGeneration = generation,
                activeReolinkAttempt = retryCount,
                camera = camera,
                playerGeneration = playerGeneration,
                reolinkAttempt = reolinkAttempt,
                streamLoading = streamLoading
            )
        }
    }
}
private fun onPlayerReadyAfterFailure(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
    playerReportedFailure: MutableState<Boolean>,
) {
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, false)
        writePlayerReportedFailure(playerReportedFailure, false)
        onSelect(camera.id)
    }
}

/**
 * An error for the current generation stops loading and shows the failure at once, with no retry.
 * The camera is still reported through onSelect.
 */
internal fun onPlayerError(
    generation: Int,
    onSelect: (String) -> Unit,
    camera: ConnectedCamera,
    playerGeneration: MutableIntState,
    streamLoading: MutableState<Boolean>,
    streamFailed: MutableState<Boolean>,
) {
    if (generation == readPlayerGeneration(playerGeneration)) {
        writeStreamLoading(streamLoading, false)
        writeStreamFailed(streamFailed, true)
        onSelect(camera.id)
    }
}

// Error screen shown when a fullscreen stream fails to load; offers switching to the
// substream (when the mainstream failed and a substream exists) and going back home.
@Composable
internal fun FullscreenStreamError(
    isMainstream: Boolean,
    hasSubstream: Boolean,
    firstActionFocusRequester: FocusRequester,
    secondActionFocusRequester: FocusRequester,
    onSelectSubstream: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(IMBlack)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(
                if (isMainstream) R.string.fullscreen_mainstream_load_failed
                else R.string.fullscreen_substream_load_failed
            ),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.fullscreen_stream_failure_help),
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The substream action appears only when a mainstream failed and a substream exists,
            // so firstActionFocusRequester is attached only in that case. The back action always
            // uses the second requester.
            if (isMainstream && hasSubstream) {
                FullscreenErrorAction(
                    text = stringResource(R.string.fullscreen_load_substream),
                    requester = firstActionFocusRequester,
                    onClick = onSelectSubstream,
                )
            }
            FullscreenErrorAction(
                text = stringResource(R.string.fullscreen_back_to_home),
                requester = secondActionFocusRequester,
                onClick = onBack,
            )
        }
    }
}

/**
 * A focusable action with no ripple. Its border switches from 1 dp grey to 3 dp red whenever
 * globalFocusFrameVisible is true for its focus state, and its text is set as the accessibility
 * description.
 */
@Composable
private fun FullscreenErrorAction(
    text: String,
    requester: FocusRequester,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val focusInteractionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    val globalFocusFrameVisible = globalFocusFrameVisible(focused)

    Box(
        modifier = Modifier
            .focusRequester(requester)
            .background(IMNearBlack, shape)
            .border(
                width = if (globalFocusFrameVisible) 3.dp else 1.dp,
                color = if (globalFocusFrameVisible) IMRed else Color(0xFF6E737B),
                shape = shape,
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = focusInteractionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) { contentDescription = text }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The physical RAM size, worked out by the first call and reused afterwards. It is volatile so
 * that other threads see the stored value.
 */
@Volatile
private var cachedPhysicalRamBytes: Long? = null

/**
 * A fixed 72 by 44 dp quality button. It uses the same focus frame and ripple-free click as the
 * error actions and takes the caller's description for accessibility.
 */
@Composable
internal fun FullscreenQualityButton(
    label: String, contentDescription: String, focusRequester: FocusRequester, onClick: () -> Unit, modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val focusVisible = globalFocusFrameVisible(focused)
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .size(width = 72.dp, height = 44.dp)
            .background(Color(0xCC101215), shape)
            .border(if (focusVisible) 3.dp else 1.dp, if (focusVisible) IMRed else Color(0xFF6E737B), shape)
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * RAM use as a share of physical memory rather than of the reported total. The gap between the two
 * counts as reserved and is taken off the used amount. Example in MB: total 4000, physical 3500
 * and available 1500 give reserved 500 and used 4000 - 1500 - 500 = 2000, and 2000 / 3500 is about
 * 57%. A missing service or a non-positive total reads as 0%.
 */
internal fun readRamUsagePercent(context: Context): Double {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0.0
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    if (memoryInfo.totalMem <= 0L) return 0.0

    val physicalRamBytes = physicalRamBytes(memoryInfo.totalMem)
    val reservedBytes = memoryInfo.totalMem - physicalRamBytes
    // Has a floor of 0 in case available plus reserved exceed the total.
    val usedBytes = (memoryInfo.totalMem - memoryInfo.availMem - reservedBytes).coerceAtLeast(0L)
    return ((usedBytes.toDouble() / physicalRamBytes.toDouble()) * 100.0).coerceIn(0.0, 100.0)
}

// Sums the "managed" pages of all zones in /proc/zoneinfo; falls back to the reported total.
fun physicalRamBytes(reportedTotalBytes: Long): Long {
    // The cached value is clamped into 1..reportedTotalBytes, so callers must pass a positive
    // total, as readRamUsagePercent does.
    cachedPhysicalRamBytes?.let { return it.coerceIn(1L, reportedTotalBytes) }

    val zoneManaged = runCatching {
        File("/proc/zoneinfo").useLines { lines ->
            lines.mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                // Only lines with exactly two fields whose first field is managed are counted.
                // Their page counts are summed and multiplied by the system page size, and any
                // read or parse error gives 0.
                if (parts.size == 2 && parts[0] == "managed") parts[1].toLongOrNull() else null
            }.sum() * Os.sysconf(OsConstants._SC_PAGESIZE)
        }
    }.getOrDefault(0L)
    // The zone sum is used only when it is positive and below 90% of the reported total; otherwise
    // the reported total is used. Example: with 4_000_000_000 bytes reported, a managed total of
    // 3_500_000_000 is under 3_600_000_000 and is used, while 3_800_000_000 is not.
    val physical = if (zoneManaged > 0L && zoneManaged < reportedTotalBytes * 9 / 10) zoneManaged else reportedTotalBytes
    // Whatever value was chosen is cached, the fallback included, so later calls skip
    // /proc/zoneinfo.
    return physical.also { cachedPhysicalRamBytes = it }
}

/**
 * Bytes received plus bytes sent for this app's UID. Returns -1 when either counter is
 * unsupported, which the sampler turns into a 0 Mbps reading.
 */
internal fun readAppNetworkBytes(): Long {
    val received = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid())
    val sent = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid())
    if (received == android.net.TrafficStats.UNSUPPORTED.toLong() || sent == android.net.TrafficStats.UNSUPPORTED.toLong()) return -1L
    return received.coerceAtLeast(0L) + sent.coerceAtLeast(0L)
}

/**
 * Adds the active network's reported downstream and upstream link bandwidth and converts kbps to
 * Mbps: 50_000 + 10_000 kbps gives 60.0. Returns null when there is no active network, no
 * capabilities, or both estimates are 0 or below.
 */
internal fun readEstimatedAvailableBandwidthMbps(context: Context): Double? {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val network = manager.activeNetwork ?: return null
    val capabilities = manager.getNetworkCapabilities(network) ?: return null
    val totalKbps = capabilities.linkDownstreamBandwidthKbps.coerceAtLeast(0) + capabilities.linkUpstreamBandwidthKbps.coerceAtLeast(0)
    return totalKbps.takeIf { it > 0 }?.let { it / 1_000.0 }
}

// Status bar with the clock, the CPU and RAM usage, the network state, and the page
// navigation with the page add and delete buttons.
@Composable
internal fun HomeStatusBar(
    date: Date,
    restricted: Boolean,
    systemSnapshot: SystemUsageSnapshot,
    networkSnapshot: NetworkUsageSnapshot,
    page: Int,
    pageCount: Int,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
    modifier: Modifier = Modifier,
    showGroupActions: Boolean = false,
    addRequester: FocusRequester? = null,
    deleteRequester: FocusRequester? = null,
    onAdd: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    // The formatter is kept across recompositions, and the text is formatted once per new date.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()) }
    val dateText = remember(date) { dateFormat.format(date) }
    val load = (systemSnapshot.cpuPercent.roundToInt().coerceIn(0, 100))
    val ram = (systemSnapshot.ramPercent.roundToInt().coerceIn(0, 100))
    val bandwidth = networkSnapshot.availableMbps
    // Restricted mode replaces the readout with the trial title. With a known bandwidth, the used
    // share of the available bandwidth is shown: 6 Mbps of 60 gives 10%, clamped to 0..100.
    // Without one, only the load, the RAM and the used Mbps are shown.
    val status = if (restricted) {
        stringResource(R.string.license_trial_restricted_title)
    } else if (bandwidth != null && bandwidth > 0.0) {
        val usedMbps = networkSnapshot.usedMbps
        val percent = (usedMbps / bandwidth * 100.0).roundToInt().coerceIn(0, 100)
        stringResource(R.string.system_network_status_format, load, ram, usedMbps, percent, bandwidth)
    } else {
        stringResource(R.string.system_network_status_unavailable, load, ram, networkSnapshot.usedMbps)
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xE6101215), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = dateText,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        Text(
            text = status,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.Center)
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrows are active only when there is more than one page. The indicator passes
            // the page as page + 1 together with pageCount.
            PageNavigationButton(stringResource(R.string.page_previous), stringResource(R.string.page_previous_symbol), pageCount > 1, onPreviousPage)
            Text(
                text = stringResource(R.string.page_indicator, page + 1, pageCount),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 5.dp)
            )
            PageNavigationButton(stringResource(R.string.page_next), stringResource(R.string.page_next_symbol), pageCount > 1, onNextPage)
            // The page add button always appears in group mode. Delete appears only when there is
            // more than one page, so the last remaining page cannot be deleted from here.
            if (showGroupActions) {
                GroupIconButton(GroupActionIcon.Plus, stringResource(R.string.page_add), Modifier.padding(start = 14.dp), focusRequester = addRequester, onClick = onAdd)
                if (pageCount > 1) {
                    GroupIconButton(GroupActionIcon.Delete, stringResource(R.string.page_delete), Modifier.padding(start = 6.dp), focusRequester = deleteRequester, onClick = onDelete)
                }
            }
        }
    }
}

/**
 * A 24 dp arrow button. When inactive it ignores clicks and shows its symbol in grey, and active
 * is also passed to visibleFocusTarget.
 */
@Composable
internal fun PageNavigationButton(
    label: String,
    symbol: String,
    active: Boolean,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val showFocusFrame = globalFocusFrameVisible(focused)

    Box(
        modifier = Modifier
            .size(24.dp)
            .background(IMNearBlack, shape)
            .border(
                width = if (showFocusFrame) 3.dp else 1.dp,
                color = if (showFocusFrame) IMRed else Color(0xFF4C5057),
                shape = shape
            )
            .visibleFocusTarget(active)
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = active,
                onClick =  onClick
            )
            .semantics {
                contentDescription = label
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = symbol,
            color = if (active) Color.White else Color(0xFF60646B),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Puts the credentials into the user info of the stream URL. Returns the URL unchanged
 * when no username is set or the URL cannot be parsed.
 */
internal fun authenticatedRtspUrl(
    streamUrl: String,
    username: String,
    password: String
): String {
    // A blank username returns the URL unchanged, even when a password is set.
    if (username.isBlank()) return streamUrl
    return runCatching {
        val source = URI(streamUrl)
        URI(
            source.scheme,
            "$username:$password",
            source.host,
            source.port,
            source.path,
            source.query,
            source.fragment
        ).toASCIIString()
    }.getOrDefault(streamUrl)
}
