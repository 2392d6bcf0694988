/*
 * Compose building blocks for the launcher's home camera grid, the stream players for Reolink UID
 * cameras and the fullscreen camera view. The small read and set helpers act on state holders that
 * the calling composables create and own, so a write here recomposes every reader of that holder.
 * The page and dialog helpers get an updated CameraGroup from the group's own methods, pass it to
 * onChanged, and then adjust the current page, the dialog state or the pending group focus slot.
 * The slot callbacks compare a player generation so that a replaced player's late callbacks change
 * nothing. CameraFullscreenScreen ties quality switching, a loading timeout, focus targets and
 * error overlays around a single player that is recreated through a composition key.
 */
package eu.dorretix.surveillancelauncher

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Accessors for caller-owned state holders. Writing through the holder, not a copied value, is
 * what makes the caller's composables recompose.
 */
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

/**
 * Sets the slot before marking focus as pending. HomeCameraGrid highlights a group slot only while
 * pending is true and the index matches, so both values are needed.
 */
private fun focusGroupSlot(
    slotState: MutableIntState,
    pendingState: MutableState<Boolean>,
    targetSlot: Int
) {
    setGroupFocusSlot(slotState, targetSlot)
    setGroupFocusPending(pendingState, true)
}

/**
 * Keeps page and slot in the dialog descriptor, so assignCamera or clearSlot later know which cell
 * to change without reading any other state.
 */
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

/**
 * A null group does nothing. Otherwise the view moves to the last page of the updated group; for
 * example, a group that goes from 2 to 3 pages shows page index 2.
 */
private fun addPage(
    group: CameraGroup?,
    onChanged: (CameraGroup) -> Unit,
    currentPageState: MutableIntState
) {
    group ?: return
    val updatedGroup = group.addPage()
    onChanged(updatedGroup)
    setCurrentPage(currentPageState, updatedGroup.pages.lastIndex)
}

/**
 * When restricted, only onDenied runs and the page stays put. Otherwise the page wraps backwards:
 * with 3 pages and current page 0, the new page is 2.
 */
private fun previousPage(
    isRestricted: Boolean,
    onDenied: () -> Unit,
    pageCount: Int,
    currentPageState: MutableIntState
) {
    if (isRestricted) {
        onDenied()
    } else {
        setCurrentPage(
            currentPageState,
            if (currentPage(currentPageState) <= 0) pageCount - 1 else currentPage(currentPageState) - 1
        )
    }
}

/**
 * Wraps forwards with modulo; with 3 pages and current page 2, (2 + 1) % 3 gives page 0. When
 * restricted, only onDenied runs.
 */
private fun nextPage(
    isRestricted: Boolean,
    onDenied: () -> Unit,
    pageCount: Int,
    currentPageState: MutableIntState
) {
    if (isRestricted) {
        onDenied()
    } else {
        setCurrentPage(currentPageState, (currentPage(currentPageState) + 1) % pageCount)
    }
}

/**
 * Clears the dialog first, then queues focus for the slot the dialog was opened from, so focus
 * returns to that tile once the dialog is gone.
 */
private fun closeTileDialogAndFocus(
    tileDialog: GroupTileDialog,
    dialogState: MutableState<GroupTileDialog?>,
    slotState: MutableIntState,
    pendingState: MutableState<Boolean>
) {
    setTileDialog(dialogState, null)
    focusGroupSlot(slotState, pendingState, tileDialog.slotIndex)
}

/**
 * The group returned by assign for the dialog's page and slot goes to onChanged before closeDialog
 * runs, so the change is handed on even if closing also moves focus.
 */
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
    closeDialog()
}

/**
 * Same order as assignCamera: the group without that slot's camera is passed on, then the dialog
 * closes.
 */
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

/**
 * Keeps the same page index unless it is now past the end. For example, removing index 2 of 3
 * pages leaves lastIndex 1, so page 1 is shown, while removing index 0 keeps page 0. The delete
 * confirmation is hidden last.
 */
private fun removePage(
    group: CameraGroup,
    pageIndex: Int,
    onChanged: (CameraGroup) -> Unit,
    currentPageState: MutableIntState,
    dialogVisibleState: MutableState<Boolean>
) {
    val updatedGroup = group.removePage(pageIndex)
    onChanged(updatedGroup)
    setCurrentPage(currentPageState, pageIndex.coerceAtMost(updatedGroup.pages.lastIndex))
    setPageDeleteDialogVisible(dialogVisibleState, false)
}

private fun readConfirmVisible(state: MutableState<Boolean>) = state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Places each layout slot absolutely inside the available space by offsetting it to its grid cell
 * and sizing it to its span. It decides per slot whether it is highlighted: in group mode that
 * follows the pending focus slot, otherwise it follows the focused camera id.
 */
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
        // Example: a 400dp wide box with 3 columns gives (400 - 2 * 2) / 3 = 132dp per cell.
        val cellWidth = (maxWidth - gap * (layout.columns - 1)) / layout.columns
        val cellHeight = (maxHeight - gap * (layout.rows - 1)) / layout.rows

        layout.slots.forEachIndexed { index, slot ->
            val camera = cameras.getOrNull(index)
            // With no cameras at all, the first slot still counts as highlighted and focused, so
            // there is a visible focus target.
            val placeholderActive = cameras.isEmpty() && index == 0

            // Spanned gaps are included; with 132dp cells, a slot spanning 2 columns is 2 * 132 +
            // 2 = 266dp wide.
            val width = cellWidth * slot.columnSpan + gap * (slot.columnSpan - 1)
            val height = cellHeight * slot.rowSpan + gap * (slot.rowSpan - 1)
            // In group mode only the pending focus slot is highlighted. Otherwise a slot is
            // highlighted when its camera matches focusedCameraId, or when no camera is focused
            // and it is the first slot.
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

internal fun readSlotFocused(
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return focusedDelegate.value
}

private fun setSlotFocused(
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    isFocused: Boolean,
) {
    focusedDelegate.value = isFocused
}

private fun readSlotHasSeenStream(
    hasSeenStreamDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return hasSeenStreamDelegate.value
}

private fun setSlotHasSeenStream(
    hasSeenStreamDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    hasSeenStreamDelegate.value = value
}

private fun readSlotStreamLoading(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamLoadingDelegate.value
}

private fun setSlotStreamLoading(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamLoadingDelegate.value = value
}

private fun readSlotStreamFailed(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamFailedDelegate.value
}

private fun setSlotStreamFailed(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamFailedDelegate.value = value
}

private fun readSlotPlayerGeneration(
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
): Int {
    return playerGenerationDelegate.intValue
}

private fun readSlotLastActivityNanos(
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Long {
    return lastStreamActivityNanosDelegate.value
}

private fun setSlotLastActivityNanos(
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    value: Long,
) {
    lastStreamActivityNanosDelegate.value = value
}

private fun readSlotReolinkRetryAttempt(
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
): Int {
    return reolinkRetryAttemptDelegate.intValue
}

private fun setSlotReolinkRetryAttempt(
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
    value: Int,
) {
    reolinkRetryAttemptDelegate.intValue = value
}

/**
 * Always stores the new focus flag. Only on gaining focus does it report the camera id and switch
 * the slot to the fixed ratio.
 */
private fun onSlotFocusChanged(
    onCameraFocused: (String) -> Unit,
    camera: ConnectedCamera,
    useFixedSlotRatio: () -> Unit,
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    focused: Boolean,
): Unit {
    setSlotFocused(focusedDelegate, focused)
    if (focused) {
        onCameraFocused(camera.id)
        useFixedSlotRatio()
    }
    return Unit
}

/**
 * Treats being in view like focus for the slot flag. Entering view also switches to the fixed
 * ratio.
 */
private fun onSlotInViewChanged(
    useFixedSlotRatio: () -> Unit,
    focusedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    inView: Boolean,
): Unit {
    setSlotFocused(focusedDelegate, inView)
    if (inView) useFixedSlotRatio()
    return Unit
}

/**
 * Ready clears loading and failure and resets the retry attempt to 0, so a later failure starts
 * counting again from the first retry.
 */
private fun onSlotReolinkPlayerReady(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    reolinkRetryAttemptDelegate: androidx.compose.runtime.MutableIntState,
): Unit {
    // Callbacks from a player of an older generation are ignored
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        // System.nanoTime is a monotonic clock, so this timestamp is only meant for measuring time
        // since the last stream activity, not as a time of day.
        setSlotLastActivityNanos(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
        setSlotStreamLoading(streamLoadingDelegate, false)
        setSlotStreamFailed(streamFailedDelegate, false)
        setSlotReolinkRetryAttempt(reolinkRetryAttemptDelegate, 0)
    }
    return Unit
}

/**
 * Ends loading and marks the slot failed. The retry attempt counter is left as it is.
 */
private fun onSlotReolinkPlayerError(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        setSlotStreamLoading(streamLoadingDelegate, false)
        setSlotStreamFailed(streamFailedDelegate, true)
    }
    return Unit
}

/**
 * Only refreshes the activity timestamp, and only for the current generation. Loading and failure
 * flags stay unchanged.
 */
private fun onSlotReolinkPlayerActivity(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Unit {
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        setSlotLastActivityNanos(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
    }
    return Unit
}

/**
 * Does the same as the Reolink ready handler, except that there is no retry attempt counter to
 * reset.
 */
private fun onSlotVlcPlayerStarted(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        setSlotLastActivityNanos(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
        setSlotStreamLoading(streamLoadingDelegate, false)
        setSlotStreamFailed(streamFailedDelegate, false)
    }
    return Unit
}

/**
 * Mirrors the Reolink error handler for the VLC player.
 */
private fun onSlotVlcPlayerError(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        setSlotStreamLoading(streamLoadingDelegate, false)
        setSlotStreamFailed(streamFailedDelegate, true)
    }
    return Unit
}

private fun onSlotVlcPlayerActivity(
    generation: Int,
    playerGenerationDelegate: androidx.compose.runtime.MutableIntState,
    lastStreamActivityNanosDelegate: androidx.compose.runtime.MutableState<Long>,
): Unit {
    if (generation == readSlotPlayerGeneration(playerGenerationDelegate)) {
        setSlotLastActivityNanos(
            lastStreamActivityNanosDelegate,
            System.nanoTime()
        )
    }
    return Unit
}

private fun readPlayerStreamLoading(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamLoadingDelegate.value
}

private fun setPlayerStreamLoading(
    streamLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamLoadingDelegate.value = value
}

private fun readPlayerStreamFailed(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
): Boolean {
    return streamFailedDelegate.value
}

private fun setPlayerStreamFailed(
    streamFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    streamFailedDelegate.value = value
}

// Reolink UID camera player: it resolves a direct address for the camera, probes it,
// and then shows either a progress indicator, the stream player or the fallback player.
@Composable
internal fun ReolinkUidCameraPlayer(
    camera: ConnectedCamera,
    modifier: Modifier = Modifier,
    quality: ReolinkBaichuanStreamQuality = ReolinkBaichuanStreamQuality.SUBSTREAM,
    onPlayerError: () -> Unit = {},
    onPlayerReady: () -> Unit = {},
    onPlayerActivity: () -> Unit = {},
) {
    // Used below for its application context when the probed camera is saved.
    val context = LocalContext.current
    // All three holders and the effect use the same camera fields as keys, so a change of address,
    // stream URLs or credentials drops the old result and starts a new probe.
    val displayCamera = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf<ConnectedCamera?>(null) }
    val directProbeFinished = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf(false) }
    val lastFailedDirectProbeIp = remember(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) { mutableStateOf<String?>(null) }

    LaunchedEffect(
        camera.id,
        camera.ipAddress,
        camera.onvifServiceUrl,
        camera.mainStreamUrl,
        camera.subStreamUrl,
        camera.username,
        camera.password
    ) {
        // Resets everything first, so the spinner shows and no earlier result is used while the
        // new lookup runs.
        displayCamera.value = null
        directProbeFinished.value = false
        lastFailedDirectProbeIp.value = null

        // Without a stored IP, the local device address is looked up through P2P by UID
        val directTargetIp = camera.ipAddress.trim().ifBlank {
            if (camera.reolinkUid.isBlank()) {
                ""
            } else {
                // Any exception during discovery or negotiation turns into an empty address, which
                // leads to the fallback player.
                runCatching {
                    // A discovery result that is not Success ends the lookup with an empty
                    // address.
                    val info = (ReolinkP2pDiscovery.resolve(camera.reolinkUid) as? ReolinkP2pDiscoveryResult.Success)?.info
                        ?: return@runCatching ""
                    val map = ReolinkP2pSessionNegotiator.registerAndMap(camera.reolinkUid, info)
                    if (map is ReolinkP2pMapResult.Success) {
                        // The finally block closes the negotiated session even if reading the
                        // endpoint throws. A null endpoint or host gives an empty string.
                        try {
                            map.session.info.localDeviceEndpoint?.host.orEmpty()
                        } finally {
                            map.session.close()
                        }
                    } else {
                        ""
                    }
                }.getOrDefault("")
            }
        }

        // An address that failed recently is not probed again; it is still recorded so the
        // fallback player receives it as directProbeIp.
        if (directTargetIp.isNotBlank() && reolinkDirectProbeRecentlyFailed(directTargetIp)) {
            Log.i("HomeScreen", "Direkter ONVIF-Test für $directTargetIp übersprungen (kürzlich fehlgeschlagen)")
            lastFailedDirectProbeIp.value = directTargetIp
            directProbeFinished.value = true
            return@LaunchedEffect
        }

        // With no address at all, the probe is skipped and lastFailedDirectProbeIp stays null, so
        // the fallback player gets no direct IP.
        if (directTargetIp.isBlank()) {
            directProbeFinished.value = true
            return@LaunchedEffect
        }

        val directCamera = camera.copy(ipAddress = directTargetIp)
        // Any exception from the probe is turned into a null result and treated as a failed probe.
        val result = runCatching { ReolinkDirectOnvifProbe.probeSavedOrDiscover(directCamera) }.getOrNull()
        // Stores the outcome per IP, which reolinkDirectProbeRecentlyFailed checks on later runs.
        rememberReolinkDirectProbeResult(directTargetIp, result != null)

        if (result != null) {
            // The probe result is applied to the camera with the resolved IP and saved in
            // preferences before it is shown.
            val updatedCamera = result.applyTo(directCamera)
            SurveillancePreferences.updateConnectedCamera(context.applicationContext, updatedCamera)
            displayCamera.value = updatedCamera
        } else {
            lastFailedDirectProbeIp.value = directTargetIp
        }
        directProbeFinished.value = true
    }

    // Until the effect sets directProbeFinished, only a spinner is drawn and the early return
    // skips the player selection.
    if (!directProbeFinished.value) {
        Box(
            modifier = modifier.background(IMBlack),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }

    val resolvedCamera = displayCamera.value
    if (resolvedCamera != null) {
        // Preference order for MAINSTREAM: an available non-blank main URL, then an available
        // non-blank sub URL, then any non-blank main URL, then the sub URL as it is. For example,
        // with mainStreamAvailable false and subStreamAvailable true, the sub URL wins even if the
        // main URL is set. SUBSTREAM uses the mirror order.
        val rtspUrl = when (quality) {
            ReolinkBaichuanStreamQuality.MAINSTREAM -> resolvedCamera.mainStreamUrl.takeIf { resolvedCamera.mainStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl.takeIf { resolvedCamera.subStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl.takeIf { it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl

            ReolinkBaichuanStreamQuality.SUBSTREAM -> resolvedCamera.subStreamUrl.takeIf { resolvedCamera.subStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl.takeIf { resolvedCamera.mainStreamAvailable && it.isNotBlank() }
                ?: resolvedCamera.subStreamUrl.takeIf { it.isNotBlank() }
                ?: resolvedCamera.mainStreamUrl
        }

        // A blank URL means no RTSP stream was found, so the Baichuan player is used with the
        // camera as passed in, not the probed one.
        if (rtspUrl.isNotBlank()) {
            VlcCameraPlayer(
                camera = resolvedCamera,
                streamUrl = rtspUrl,
                modifier = modifier,
                onStarted = onPlayerReady,
                onError = onPlayerError,
                onActivity = onPlayerActivity
            )
        } else {
            ReolinkBaichuanCameraPlayer(
                camera = camera,
                modifier = modifier,
                quality = quality,
                onStreamReady = onPlayerReady,
                onStreamUnavailable = onPlayerError,
                onStreamError = onPlayerError,
                onStreamActivity = onPlayerActivity
            )
        }
        return
    }

    // Reached when the probe failed or was skipped. The failed IP, or null, is passed on to the
    // Baichuan player.
    val fallbackProbeIp = lastFailedDirectProbeIp.value
    ReolinkBaichuanCameraPlayer(
        camera = camera,
        modifier = modifier,
        quality = quality,
        directProbeIp = fallbackProbeIp,
        onStreamReady = onPlayerReady,
        onStreamUnavailable = onPlayerError,
        onStreamError = onPlayerError,
        onStreamActivity = onPlayerActivity
    )
}

/**
 * Shows one selected camera fullscreen and restarts its player whenever the quality changes. A
 * timeout turns a player that is still loading into an error overlay that offers the substream or
 * a way back home. Left and right keys step through the cameras, and focus goes to the most useful
 * control in the current state.
 */
@Composable
internal fun CameraFullscreenScreen(
    cameras: List<ConnectedCamera>,
    selectedCameraId: String,
    onPreviousCamera: () -> Unit,
    onNextCamera: () -> Unit,
    onBackToHome: () -> Unit,
    onHomeRequested: () -> Unit,
    onStreamReady: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Sorting by position keeps the displayed order in step with the position numbers. An unknown
    // selectedCameraId renders nothing.
    val sortedCameras = remember(cameras) { cameras.sortedBy { it.position } }
    val camera = sortedCameras.firstOrNull { it.id == selectedCameraId } ?: return

    val fullscreenFocusRequester = remember { FocusRequester() }
    val qualityFocusRequester = remember { FocusRequester() }
    val substreamFocusRequester = remember { FocusRequester() }
    val retryFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Reolink UID cameras count as having both streams, because their URLs are only resolved at
    // runtime by ReolinkUidCameraPlayer.
    val isReolinkUidFullscreen = camera.connectionType == CameraConnectionType.REOLINK_UID && camera.reolinkUid.isNotBlank()
    val hasSubStream = isReolinkUidFullscreen || (camera.subStreamAvailable && camera.subStreamUrl.isNotBlank())
    val hasMainStream = isReolinkUidFullscreen || (camera.mainStreamAvailable && camera.mainStreamUrl.isNotBlank())
    val canSwitchQuality = hasSubStream && hasMainStream
    // Keyed by camera.id, so moving to another camera resets the quality. UID cameras start on the
    // main stream, and other cameras start on the substream when they have one.
    var streamQuality by remember(camera.id) {
        mutableStateOf(
            when {
                isReolinkUidFullscreen -> FullscreenStreamQuality.MAINSTREAM
                hasSubStream -> FullscreenStreamQuality.SUBSTREAM
                else -> FullscreenStreamQuality.MAINSTREAM
            }
        )
    }
    var playerVisible by remember(camera.id) { mutableStateOf(true) }
    // The holders are kept as separate values as well as delegates, because the player callbacks
    // get the holders themselves to read and write.
    val isLoadingState = remember(camera.id) { mutableStateOf(true) }
    var isLoading by isLoadingState
    val hasErrorState = remember(camera.id) { mutableStateOf(false) }
    var hasError by hasErrorState
    val playerReportedErrorState = remember(camera.id) { mutableStateOf(false) }
    var playerReportedError by playerReportedErrorState
    // Counts player restarts. Each player captures the value it was created with, and callbacks
    // carrying an older value can be recognised.
    val playerGenerationState = remember(camera.id) { mutableIntStateOf(0) }
    var playerGeneration by playerGenerationState
    // Falls back across streams. For example, if SUBSTREAM is selected but only the main stream is
    // available, the main URL is used. Only when neither stream is flagged available is any
    // non-blank URL used.
    val streamUrl = when (streamQuality) {
        FullscreenStreamQuality.SUBSTREAM -> {
            when {
                hasSubStream -> camera.subStreamUrl
                hasMainStream -> camera.mainStreamUrl
                camera.subStreamUrl.isNotBlank() -> camera.subStreamUrl
                else -> camera.mainStreamUrl
            }
        }
        FullscreenStreamQuality.MAINSTREAM -> {
            when {
                hasMainStream -> camera.mainStreamUrl
                hasSubStream -> camera.subStreamUrl
                camera.mainStreamUrl.isNotBlank() -> camera.mainStreamUrl
                else -> camera.subStreamUrl
            }
        }
    }

    // Restarts the player with the given quality and a fresh loading state.
    fun switchTo(quality: FullscreenStreamQuality) {
        streamQuality = quality
        // Hiding the player and raising the generation changes the key below, so the old player is
        // removed before a new one is created.
        playerVisible = false
        hasError = false
        isLoading = true
        playerReportedError = false
        playerGeneration++
        scope.launch {
            // Let the old player leave the composition before the new one is shown.
            withFrameNanos { }
            playerVisible = true
        }
    }

    BackHandler(onBack = onBackToHome)
    // After a main stream failure on a camera with a substream, focus goes to the substream action
    // of the error overlay, which uses substreamFocusRequester.
    val restorePreview = hasError && streamQuality == FullscreenStreamQuality.MAINSTREAM && hasSubStream
    val focusTarget = when {
        restorePreview -> substreamFocusRequester
        canSwitchQuality -> qualityFocusRequester
        else -> fullscreenFocusRequester
    }
    // Registers the same focus target that the effect below requests, so restoring focus lands on
    // the same control.
    RegisterGlobalFocusRestorer(
        key = "fullscreen_camera",
        focusRequester = focusTarget
    )

    // Runs again when the camera, the error state or the quality changes. It uses the same order
    // as focusTarget above.
    LaunchedEffect(selectedCameraId, canSwitchQuality, hasError, streamQuality) {
        when {
            hasError && streamQuality == FullscreenStreamQuality.MAINSTREAM && hasSubStream -> {
                substreamFocusRequester.requestFocus()
            }
            canSwitchQuality -> qualityFocusRequester.requestFocus()
            else -> fullscreenFocusRequester.requestFocus()
        }
    }

    // Marks the stream as failed if it is still loading when the timeout runs out.
    LaunchedEffect(camera.id, streamQuality, playerGeneration, playerVisible) {
        // Without anything to play or while the player is hidden, the timer is not started and the
        // states are left as they are.
        val hasAnyStream = if (isReolinkUidFullscreen) true else streamUrl.isNotBlank()
        if (!playerVisible || !hasAnyStream) return@LaunchedEffect
        isLoading = true
        hasError = false
        playerReportedError = false
        // UID cameras get 30 seconds because address lookup and probing happen before the stream
        // starts; other cameras get 15 seconds.
        delay(if (isReolinkUidFullscreen) 30_000L else 15_000L)
        // If a ready callback already cleared isLoading, the timeout does nothing.
        if (isLoading) {
            isLoading = false
            hasError = true
            // onStreamReady is called on the first start and on every failure path (timeout,
            // player error), so a caller waiting for the stream never waits longer than this.
            onStreamReady(camera.id)
        }
    }

    // Restart count goes back to 0 whenever the camera, the quality or the generation changes. It
    // is part of the key below, so raising it recreates the player without changing the quality.
    val restartCountState = remember(camera.id, streamQuality, playerGeneration) { mutableIntStateOf(0) }
    val restartCount by restartCountState

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .focusRequester(fullscreenFocusRequester)
            .visibleFocusTarget()
            .globalOnFocusChanged()
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // As a preview handler on the parent, it sees the keys before focused children do.
                // Left and right therefore always switch cameras, while other keys return false
                // and continue to the focused control.
                when (event.key) {
                    Key.DirectionLeft -> {
                        onPreviousCamera()
                        true
                    }
                    Key.DirectionRight -> {
                        onNextCamera()
                        true
                    }
                    Key.Home -> {
                        onHomeRequested()
                        true
                    }
                    else -> false
                }
            }
            .semantics {
                contentDescription = camera.name
            },
        contentAlignment = Alignment.Center
    ) {
        // UID cameras always try to play, because they resolve their stream address themselves.
        val hasStreamToPlay = if (isReolinkUidFullscreen) true else streamUrl.isNotBlank()
        if (hasStreamToPlay && playerVisible) {
            // Captured when composing, so every callback of this player carries the generation it
            // was created with.
            val generation = playerGeneration
            // A change in any key value discards the old player subtree and builds a new one.
            key(camera.id, streamQuality, playerGeneration, restartCount) {
                if (isReolinkUidFullscreen) {
                    ReolinkUidCameraPlayer(
                        camera = camera,
                        modifier = Modifier.fillMaxSize(),
                        quality = if (streamQuality == FullscreenStreamQuality.MAINSTREAM) {
                            ReolinkBaichuanStreamQuality.MAINSTREAM
                        } else {
                            ReolinkBaichuanStreamQuality.SUBSTREAM
                        },
                        onPlayerError = {
                            // A player error does not end loading: the Reolink retry starts a new
                            // attempt, and the timeout effect still decides when the error overlay
                            // appears.
                            onPlayerFailure(
                                generation, scope, playerGenerationState, playerReportedErrorState,
                                isLoadingState, hasErrorState, restartCount, camera, restartCountState
                            )
                        },
                        onPlayerReady = {
                            onPlayerReady(
                                generation, onStreamReady, camera, playerGenerationState,
                                isLoadingState, hasErrorState, playerReportedErrorState
                            )
                        }
                    )
                } else {
                    // VLC callbacks get the same captured generation and state holders, and both
                    // ready and error also report to onStreamReady.
                    VlcCameraPlayer(
                        camera = camera,
                        streamUrl = streamUrl,
                        modifier = Modifier.fillMaxSize(),
                        onStarted = {
                            onPlayerReady(
                                generation, onStreamReady, camera, playerGenerationState,
                                isLoadingState, hasErrorState, playerReportedErrorState
                            )
                        },
                        onError = {
                            onPlayerError(generation, onStreamReady, camera, playerGenerationState, isLoadingState, hasErrorState)
                        }
                    )
                }
            }
        }

        // The overlay covers the player while it loads and during the frame gap in switchTo.
        if (isLoading || !playerVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(IMBlack),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Text(
                        text = stringResource(R.string.fullscreen_stream_loading),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        // The error overlay appears only after loading has ended with an error, or for non-UID
        // cameras that have no URL.
        if (!isLoading && (hasError || (!isReolinkUidFullscreen && streamUrl.isBlank()))) {
            FullscreenStreamError(
                isMainstream = streamQuality == FullscreenStreamQuality.MAINSTREAM,
                hasSubstream = hasSubStream,
                firstActionFocusRequester = substreamFocusRequester,
                secondActionFocusRequester = retryFocusRequester,
                onSelectSubstream = {
                    switchTo(FullscreenStreamQuality.SUBSTREAM)
                },
                onBack = onHomeRequested,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Shown only when both streams exist. A click toggles the quality through switchTo, which
        // restarts the player.
        if (canSwitchQuality) {
            FullscreenQualityButton(
                label = stringResource(
                    if (streamQuality == FullscreenStreamQuality.SUBSTREAM) R.string.fullscreen_switch_to_sd
                    else R.string.fullscreen_switch_to_hd
                ),
                contentDescription = stringResource(
                    if (streamQuality == FullscreenStreamQuality.SUBSTREAM) R.string.fullscreen_switch_to_hd_description
                    else R.string.fullscreen_switch_to_sd_description
                ),
                focusRequester = qualityFocusRequester,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                onClick = {
                    val nextQuality = if (streamQuality == FullscreenStreamQuality.SUBSTREAM) {
                        FullscreenStreamQuality.MAINSTREAM
                    } else {
                        FullscreenStreamQuality.SUBSTREAM
                    }
                    switchTo(nextQuality)
                }
            )
        }

        // The name label is hidden while loading and drawn on semi-transparent black so it stays
        // readable over video.
        if (camera.showNameInViews && !isLoading) {
            Text(
                text = stringResource(R.string.camera_tile_position, camera.position, camera.name),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(Color(0xB3000000))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
