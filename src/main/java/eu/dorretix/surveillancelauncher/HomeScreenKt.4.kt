package eu.dorretix.surveillancelauncher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val sortedCameras = remember(cameras) { cameras.sortedBy { it.position } }
    // If the selected id is not in the list, nothing is composed.
    val camera = sortedCameras.firstOrNull { it.id == selectedCameraId } ?: return

    val fullscreenFocusRequester = remember { FocusRequester() }
    val qualityFocusRequester = remember { FocusRequester() }
    val substreamFocusRequester = remember { FocusRequester() }
    val retryFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // A Reolink UID camera counts as having both streams whatever its URL fields hold.
    val isReolinkUidFullscreen = camera.connectionType == CameraConnectionType.REOLINK_UID && camera.reolinkUid.isNotBlank()
    val hasSubStream = isReolinkUidFullscreen || (camera.subStreamAvailable && camera.subStreamUrl.isNotBlank())
    val hasMainStream = isReolinkUidFullscreen || (camera.mainStreamAvailable && camera.mainStreamUrl.isNotBlank())
    val canSwitchQuality = hasSubStream && hasMainStream
    // Keyed on camera.id, so quality resets per camera. Reolink UID starts on main; others start
    // on sub when it is usable.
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
    val isLoadingState = remember(camera.id) { mutableStateOf(true) }
    var isLoading by isLoadingState
    val hasErrorState = remember(camera.id) { mutableStateOf(false) }
    var hasError by hasErrorState
    val playerReportedErrorState = remember(camera.id) { mutableStateOf(false) }
    var playerReportedError by playerReportedErrorState
    val playerGenerationState = remember(camera.id) { mutableIntStateOf(0) }
    var playerGeneration by playerGenerationState
    // Prefers the requested quality, then the other usable stream, then any non-blank URL even if
    // it is flagged unavailable. The result can be blank, for example when both URLs are empty.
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
        // Hiding the player and bumping the generation together removes the old player from
        // composition and invalidates its callbacks before the new one appears.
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
    // When the main stream failed and a substream exists, focus goes to the substream retry
    // button. This must match the condition in the focus effect below.
    val restorePreview = hasError && streamQuality == FullscreenStreamQuality.MAINSTREAM && hasSubStream
    val focusTarget = when {
        restorePreview -> substreamFocusRequester
        canSwitchQuality -> qualityFocusRequester
        else -> fullscreenFocusRequester
    }
    RegisterGlobalFocusRestorer(
        key = "fullscreen_camera",
        focusRequester = focusTarget
    )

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
        val hasAnyStream = if (isReolinkUidFullscreen) true else streamUrl.isNotBlank()
        // This effect is keyed on playerVisible, so the timeout restarts only once switchTo shows
        // the new player again. It arms nothing while the player is hidden or when there is no
        // stream.
        if (!playerVisible || !hasAnyStream) return@LaunchedEffect
        isLoading = true
        hasError = false
        playerReportedError = false
        // A Reolink UID stream gets 30 s to start and a URL stream gets 15 s. If it is still
        // loading by then, the attempt counts as failed.
        delay(if (isReolinkUidFullscreen) 30_000L else 15_000L)
        if (isLoading) {
            isLoading = false
            hasError = true
            // onStreamReady is called on the first start and on every failure path (timeout,
            // player error), so a caller waiting for the stream never waits longer than this.
            onStreamReady(camera.id)
        }
    }

    // Resets to 0 whenever camera, quality or generation changes. Because it is part of the player
    // key, changing it recreates the player.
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
                // Left and right switch camera and Home leaves. Other keys return false, so
                // focused buttons still receive them.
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
        val hasStreamToPlay = if (isReolinkUidFullscreen) true else streamUrl.isNotBlank()
        if (hasStreamToPlay && playerVisible) {
            // The generation is captured per player instance, and the callbacks compare it with
            // the live state value. Callbacks still arriving from a player that switchTo has
            // already replaced are therefore ignored.
            val generation = playerGeneration
            // Any change in this key disposes the current player and creates a fresh one instead
            // of reusing it.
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

        // This overlay also covers the gap between hiding the old player and showing the new one.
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

        // A blank URL for a non-Reolink camera shows the error screen even without a reported
        // error.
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
                        // The button toggles between the two qualities. It only exists when both
                        // are usable.
                        FullscreenStreamQuality.MAINSTREAM
                    } else {
                        FullscreenStreamQuality.SUBSTREAM
                    }
                    switchTo(nextQuality)
                }
            )
        }

        // The name label stays hidden while the stream is loading.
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
