package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.delay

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
    var tileFocused by remember { mutableStateOf(false) }
    var overlayFocused by remember { mutableStateOf(false) }
    // An empty tile can take focus only when the focused flag is set. Otherwise it gets no focus
    // modifiers.
    val isFocusTarget = camera != null || focused
    // A new requester is made when the camera changes, so focus requests always target the tile
    // for the current camera.
    val focusRequester = remember(camera?.id) { FocusRequester() }
    val assignFocusRequester = remember { FocusRequester() }
    val removeFocusRequester = remember { FocusRequester() }
    val globalFocus = LocalGlobalFocusController.current
    val focusFramesVisible = globalFocus.focusFramesVisible
    val notSelectedLabel = stringResource(R.string.camera_not_selected)
    val assignCameraLabel = stringResource(R.string.tile_assign_camera)
    val removeCameraLabel = stringResource(R.string.tile_remove_camera)
    val cameraStreamUrl = camera?.effectiveStreamUrl().orEmpty()
    val isReolinkUid = camera?.connectionType == CameraConnectionType.REOLINK_UID
    val hasVisibleStream = camera != null && (
        if (isReolinkUid) camera.reolinkUid.isNotBlank() else cameraStreamUrl.isNotBlank()
    )
    val activeBorder = globalFocusFrameVisible(tileFocused)

    // These five states are keyed on camera id, stream URL and connection type, so a different
    // stream starts fresh. Loading starts true only when there is a stream to play, and the
    // backoff counter starts at 0.
    var streamLoading by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(hasVisibleStream) }
    var streamFailedFlag by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(false) }
    var streamRefreshNonce by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableIntStateOf(0) }
    var lastStreamActivityAtNanos by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableStateOf(System.nanoTime()) }
    var reolinkRetryAttempt by remember(camera?.id, cameraStreamUrl, isReolinkUid) { mutableIntStateOf(0) }

    // In group mode, focus is restored by slot index. Otherwise it is restored by camera id.
    // Registration is active only for a focus target that is selected, or that overrideFocus
    // enables when it is given.
    RegisterGlobalFocusRestorer(
        key = if (groupMode) "home_group_slot_$index" else "home_camera_${camera?.id.orEmpty()}",
        focusRequester = focusRequester,
        enabled = isFocusTarget && (overrideFocus ?: selected)
    )

    // Focus is requested when the tile becomes selected or becomes a focus target, not on every
    // recomposition.
    LaunchedEffect(camera?.id, selected, isFocusTarget) {
        if (isFocusTarget && selected) focusRequester.requestFocus()
    }

    // After a failure, wait and then restart the player.
    LaunchedEffect(camera?.id, cameraStreamUrl, isReolinkUid, streamFailedFlag) {
        if (camera == null || !hasVisibleStream || !streamFailedFlag) return@LaunchedEffect
        val retryDelay = if (isReolinkUid) {
            // Delays are capped at the last entry, so Reolink retries wait 3 s, 6 s, then 15 s for
            // every later attempt.
            REOLINK_RETRY_DELAYS_MS[reolinkRetryAttempt.coerceAtMost(REOLINK_RETRY_DELAYS_MS.lastIndex)]
        } else {
            LAST_RESORT_RETRY_MS
        }
        // The attempt counter advances before the wait. It returns to 0 only when a Reolink player
        // reports playing, so repeated failures keep the longest delay.
        if (isReolinkUid) reolinkRetryAttempt++
        delay(retryDelay)
        // This effect is keyed on the failure flag, so clearing the flag cancels the wait. The
        // recheck keeps a restart from running once the flag is already clear.
        if (streamFailedFlag) {
            streamLoading = true
            streamFailedFlag = false
            lastStreamActivityAtNanos = System.nanoTime()
            // Bumping the nonce changes the player key below, so the player is created again. It
            // also restarts the watchdog, which is keyed on the nonce.
            streamRefreshNonce++
        }
    }

    // Restarts the player once when the stream shows no activity for too long.
    LaunchedEffect(camera?.id, cameraStreamUrl, isReolinkUid, streamRefreshNonce) {
        if (camera == null || !hasVisibleStream) return@LaunchedEffect
        // The limits are in milliseconds and are compared with System.nanoTime, so they are scaled
        // by 1_000_000. For example, 10_000 ms becomes 10_000_000_000 ns.
        val inactivityLimit = if (isReolinkUid) REOLINK_INACTIVITY_MS * 1_000_000L else VLC_INACTIVITY_MS * 1_000_000L
        // VLC is checked every 15 s against a 15 s limit, so a stall can go unnoticed for up to
        // about 30 s. Reolink is checked every 2 s against 10 s, so a stall is caught within about
        // 12 s.
        val interval = if (isReolinkUid) REOLINK_CHECK_INTERVAL_MS else VLC_INACTIVITY_MS
        while (true) {
            delay(interval)
            // A stream that is loading or has failed is left to the retry effect. Silence is
            // counted only while the stream is marked as playing.
            if (streamLoading || streamFailedFlag) continue
            if (System.nanoTime() - lastStreamActivityAtNanos < inactivityLimit) continue
            streamLoading = true
            // The activity time is reset so the new player gets a full inactivity window before it
            // can be judged stalled.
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
                    // Down is handled in the preview pass and only while the tile itself has
                    // focus. This moves focus straight to the assign button.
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
                    // An empty slot in group mode opens assignment when clicked.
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
                    // An empty slot outside group mode only holds focus and has no click action.
                    Modifier
                        .focusRequester(focusRequester)
                        .visibleFocusTarget()
                        .globalOnFocusChanged { isFocused ->
                            tileFocused = isFocused
                        }
                        .focusable()
                } else {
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
                // Each player captures its own generation. Callbacks from a player replaced by a
                // later restart fail the nonce check and cannot change the state of the current
                // one.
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
                                    // A successful start resets the backoff, so the next failure
                                    // waits the shortest delay again.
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
                    // The spinner and the failure message cover the player without removing it.
                    // The player stays composed underneath, so it can still report playing or
                    // error.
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

        // The button row stays while either the tile or one of its buttons has focus. Moving focus
        // down to a button therefore does not remove the row.
        if (groupMode && (tileFocused || overlayFocused)) {
            // When focus frames are hidden, alpha 0 makes the row invisible. It stays composed and
            // its buttons can still take focus.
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
                // These flags live inside the row. They return to false whenever the row leaves
                // composition.
                var assignFocused by remember { mutableStateOf(false) }
                var removeFocused by remember { mutableStateOf(false) }
                GroupIconButton(
                    icon = GroupActionIcon.Plus,
                    label = assignCameraLabel,
                    modifier = Modifier.onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            Key.DirectionUp -> { focusRequester.requestFocus(); true }
                            Key.DirectionRight -> {
                                // Right moves to the remove button only when there is a camera.
                                // Otherwise the key is left for normal focus search.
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
 * Reolink retry delays are used in order, one per consecutive failure. The last one repeats.
 */
private val REOLINK_RETRY_DELAYS_MS = longArrayOf(3_000L, 6_000L, 15_000L)
private const val VLC_INACTIVITY_MS = 15_000L
private const val REOLINK_INACTIVITY_MS = 10_000L
private const val REOLINK_CHECK_INTERVAL_MS = 2_000L
/**
 * Non-Reolink streams retry after this fixed wait, with no backoff.
 */
private const val LAST_RESORT_RETRY_MS = 15_000L
