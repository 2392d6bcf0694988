/*
 * A full-screen video player for a list of file paths, which it plays in order through one
 * ExoPlayer. The main composable builds the player once per request, and a listener copies the
 * player's current index and playing flag back into Compose state. The buttons and playlist rows
 * only send commands to the player. The highlighted row, the play/pause glyph and the enabled
 * flags change only when the listener reports back. Focus starts on play/pause, and the playlist
 * button moves it to the playing row.
 */
package eu.dorretix.surveillancelauncher

import android.net.Uri
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Built-in video player of the file manager: plays the request's playlist with ExoPlayer from its
 * start index, with previous / play-pause / next controls under the picture and the playlist in
 * a column beside it. Back returns to the file manager through onBack.
 */
@Composable
internal fun InternalVideoPlayerScreen(
    request: InternalVideoNavigationRequest,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While this screen is composed, system back is sent to onBack, the same action as the
    // on-screen Back button.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    val playlist = request.playlist
    // coerceIn throws when max is below min, so the upper bound is raised to 0 for an empty list.
    val startIndex = request.startIndex.coerceIn(0, (playlist.size - 1).coerceAtLeast(0))
    // Both values are keyed on request, so a new request resets them. isPlaying starts false even
    // though playback starts on its own, and it becomes true only when onIsPlayingChanged reports
    // it.
    var currentIndex by remember(request) { mutableIntStateOf(startIndex) }
    var isPlaying by remember(request) { mutableStateOf(false) }
    // The player is created during composition and remembered per request. A new request builds a
    // new player, and the DisposableEffect keyed on it disposes of the old one.
    val player = remember(request) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                // Each path is wrapped as a file URI. startIndex picks the first item, and
                // TIME_UNSET starts it at its default position. For example, with 3 paths and a
                // request index of 5, the index is coerced to 2, so the third video plays first.
                setMediaItems(
                    playlist.map { path -> MediaItem.fromUri(Uri.fromFile(File(path))) },
                    startIndex,
                    C.TIME_UNSET
                )
                // playWhenReady is set before prepare, so playback begins once the first item is
                // ready, without a separate play call.
                playWhenReady = true
                prepare()
            }
    }
    DisposableEffect(player) {
        // The listener keeps the highlighted row and the play/pause glyph in step with the player.
        player.addListener(object : Player.Listener {
            // The listener reads currentMediaItemIndex from the player instead of using mediaItem,
            // because rows and button states compare indexes. This fires on auto-advance as well
            // as on seeks from the buttons and rows.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                currentIndex = player.currentMediaItemIndex
            }

            // ExoPlayer reports false here while buffering or after the playlist ends, so the
            // button then shows Play.
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        })
        // Stops and releases the player, which also drops the listener.
        ExoPlayerDisposable(player)
    }

    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val playPauseFocusRequester = remember { FocusRequester() }
    val currentItemFocusRequester = remember { FocusRequester() }
    // This runs once, on first composition. requestFocus throws if the requester is not yet
    // attached to a node, so a failure is swallowed and focus stays where it was.
    LaunchedEffect(Unit) {
        runCatching { playPauseFocusRequester.requestFocus() }
    }
    // Keeps the playing video's row in view as the playlist advances.
    LaunchedEffect(currentIndex) {
        // For an empty playlist no list is shown, so there is nothing to scroll.
        if (playlist.isNotEmpty()) listState.animateScrollToItem(currentIndex)
    }

    // The picture box takes all the width left beside the 320 dp playlist column. With an empty
    // playlist that column is absent, and the box fills the whole row.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            // With an empty playlist the controls are still drawn, but every video button is
            // disabled. currentIndex 0 fails both 0 > 0 and 0 < lastIndex (-1), and the other two
            // check isNotEmpty.
            if (playlist.isEmpty()) {
                Text(
                    stringResource(R.string.internal_video_empty),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                // The factory runs once per view. update runs on recomposition and points the
                // existing view at whatever player is currently remembered, for example after a
                // new request.
                AndroidView(
                    factory = { viewContext ->
                        PlayerView(viewContext).apply {
                            // PlayerView's built-in controller is hidden, so only the Compose
                            // controls respond. FIT scales the video inside the box and keeps its
                            // aspect ratio, and the black shutter matches the background before
                            // the first frame.
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            setShutterBackgroundColor(android.graphics.Color.BLACK)
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // The player is set in the factory as well, so the first frame does
                            // not wait for update.
                            this.player = player
                        }
                    },
                    update = { playerView -> playerView.player = player },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // This row is declared after the video inside the same Box, so it is drawn over the
            // bottom of the picture.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FocusedTextButton(
                    text = stringResource(R.string.internal_media_back),
                    onClick = onBack
                )
                // Enabled is taken from the listener's index, so on the first item the button is
                // off. For example, at index 0 of 3 it is disabled.
                VideoControlButton(
                    icon = VideoControlIcon.PREVIOUS,
                    description = stringResource(R.string.internal_video_previous),
                    enabled = currentIndex > 0
                ) { player.seekToPreviousMediaItem() }
                // The glyph and description follow the listener's isPlaying. The click handler
                // checks player.isPlaying itself, so it acts on the player's live state even
                // before the state has recomposed.
                VideoControlButton(
                    icon = if (isPlaying) VideoControlIcon.PAUSE else VideoControlIcon.PLAY,
                    description = stringResource(
                        if (isPlaying) R.string.internal_video_pause else R.string.internal_video_play
                    ),
                    enabled = playlist.isNotEmpty(),
                    focusRequester = playPauseFocusRequester
                ) {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        // After the last video has ended, play starts the current one again.
                        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
                        player.play()
                    }
                }
                // lastIndex is size - 1, so with 3 items the button turns off at index 2.
                VideoControlButton(
                    icon = VideoControlIcon.NEXT,
                    description = stringResource(R.string.internal_video_next),
                    enabled = currentIndex < playlist.lastIndex
                ) { player.seekToNextMediaItem() }
                // Moves focus into the playlist, onto the row of the playing video.
                VideoControlButton(
                    icon = VideoControlIcon.PLAYLIST,
                    description = stringResource(R.string.internal_video_playlist),
                    enabled = playlist.isNotEmpty()
                ) {
                    // The index is read when the click runs. scrollToItem jumps without animation,
                    // so the row gets composed quickly.
                    coroutineScope.launch {
                        listState.scrollToItem(currentIndex)
                        // The pause lets the row compose and attach its requester first.
                        delay(60L)
                        // If the row is still not attached after the pause, requestFocus throws,
                        // the failure is swallowed, and focus stays on the button.
                        runCatching { currentItemFocusRequester.requestFocus() }
                    }
                }
            }
        }

        if (playlist.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF101215))
                    .padding(14.dp)
            ) {
                Text(
                    text = stringResource(R.string.internal_video_playlist),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(modifier = Modifier.height(14.dp))
                // This list shares listState with the effect and the playlist button, so both of
                // them scroll it. Choosing a row seeks to that item's default position and calls
                // play, so even a paused or ended player starts the chosen video; the listener
                // then moves the highlight.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The index is part of the key, so a path listed twice still gets unique keys.
                    itemsIndexed(playlist, key = { index, path -> "$index|$path" }) { index, _ ->
                        VideoPlaylistItem(
                            items = playlist,
                            currentIndex = currentIndex,
                            currentFocusRequester = currentItemFocusRequester,
                            onItemSelected = { selectedIndex ->
                                player.seekToDefaultPosition(selectedIndex)
                                player.play()
                            },
                            index = index
                        )
                    }
                }
            }
        }
    }
}

// One playlist row: the file name, drawn selected while it is the playing video.
@Composable
internal fun VideoPlaylistRow(
    label: String,
    isCurrent: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // focused is set by the focus-change callback, and it drives whether the red frame is drawn.
    var focused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // Background and border come before padding, so they cover the whole row, padding included.
    // The border is 3 dp red while the frame is visible, 1 dp grey on the current row and none
    // otherwise. With no click indication, the frame is the only feedback.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isCurrent) IMNearBlack else Color.Transparent, shape)
            .border(
                if (frameVisible) 3.dp else if (isCurrent) 1.dp else 0.dp,
                if (frameVisible) IMRed else Color(0xFF4A4A4A),
                shape
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 11.dp)
    ) {
        // A single ellipsized line keeps every row the same height however long the file name is.
        Text(
            text = label,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

// A square control button drawing its VideoControlIcon glyph.
@Composable
private fun VideoControlButton(
    icon: VideoControlIcon,
    description: String,
    enabled: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val showRing = globalFocusFrameVisible(focused)
    val shape = RoundedCornerShape(10.dp)
    val source = remember { MutableInteractionSource() }
    // A disabled button draws a gray glyph on a darker background, and its clickable ignores taps.
    val glyphColor = if (enabled) Color.White else Color.Gray
    // The requester is attached only when one is passed, which in the player is just play/pause,
    // the target of the initial focus request.
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .size(52.dp)
            .background(if (enabled) IMNearBlack else Color(0xFF202020), shape)
            .border(
                width = if (showRing) 3.dp else 1.dp,
                color = if (showRing) IMRed else Color(0xFF505050),
                shape = shape
            )
            .visibleFocusTarget(enabled)
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) {
        // Coordinates are fractions of the canvas, so the glyphs scale with its size.
        Canvas(modifier = Modifier.size(22.dp)) {
            val w = size.width
            val h = size.height
            // Builds a closed triangle whose base is the vertical edge at fromX, spanning 15% to
            // 85% of the height, with its tip at toX at half height. When fromX is greater than
            // toX the triangle points left, which is how PREVIOUS mirrors NEXT.
            fun triangle(fromX: Float, toX: Float) = Path().apply {
                moveTo(fromX, h * 0.15f)
                lineTo(toX, h * 0.5f)
                lineTo(fromX, h * 0.85f)
                close()
            }
            when (icon) {
                // The play triangle spans from 20% to 85% of the width, pointing right.
                VideoControlIcon.PLAY -> drawPath(triangle(w * 0.2f, w * 0.85f), glyphColor)
                VideoControlIcon.PAUSE -> {
                    // Pause draws two bars, each 22% wide, starting at 20% and 58%, which leaves a
                    // gap of 16% of the width between them.
                    drawRect(glyphColor, topLeft = Offset(w * 0.2f, h * 0.15f), size = Size(w * 0.22f, h * 0.7f))
                    drawRect(glyphColor, topLeft = Offset(w * 0.58f, h * 0.15f), size = Size(w * 0.22f, h * 0.7f))
                }
                VideoControlIcon.NEXT -> {
                    // Next draws a right-pointing triangle from 15% to 70%, then a bar from 72% to
                    // 85%, with a small gap before the bar.
                    drawPath(triangle(w * 0.15f, w * 0.7f), glyphColor)
                    drawRect(glyphColor, topLeft = Offset(w * 0.72f, h * 0.15f), size = Size(w * 0.13f, h * 0.7f))
                }
                VideoControlIcon.PREVIOUS -> {
                    // Previous mirrors Next: a bar from 15% to 28%, then a triangle whose tip is
                    // at 30% and whose base is at 85%.
                    drawPath(triangle(w * 0.85f, w * 0.3f), glyphColor)
                    drawRect(glyphColor, topLeft = Offset(w * 0.15f, h * 0.15f), size = Size(w * 0.13f, h * 0.7f))
                }
                // The playlist glyph is three full-width lines at 25%, 50% and 75% of the height,
                // with a 2 dp stroke.
                VideoControlIcon.PLAYLIST -> repeat(3) { line ->
                    val y = h * (0.25f + 0.25f * line)
                    drawLine(glyphColor, Offset(0f, y), Offset(w, y), strokeWidth = 2.dp.toPx())
                }
            }
        }
    }
}
