/*
 * Plays a muted splash video sized to the screen, then runs the startup checks and reports their
 * outcome to the caller. Candidates are tried in the order from splashCandidates, and a player
 * error moves on to the next one. After the last candidate fails, a static image is shown instead.
 * The video state flags and recoveryAcknowledged gate a single LaunchedEffect: checks start only
 * once the video has ended or failed and any recovery message has been confirmed. Progress updates
 * from the coordinator drive the overlay text until onStartupFinished is called.
 */
package eu.dorretix.surveillancelauncher

import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.delay

@Composable
internal fun StartupScreen(
    onStartupFinished: (
        StartupSelection,
        ServerFailureReason?,
        AppUpdateCheckResult?
    ) -> Unit,
    recoveryMessage: String? = null,
    onRecoveryAcknowledged: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val initialStatus = stringResource(R.string.startup_animation_loading)
    // Physical width in pixels, e.g. 960 dp at density 2.0 gives 1920 px, which selects the
    // 1920-wide target in splashCandidates.
    val screenWidthPx =
        LocalConfiguration.current.screenWidthDp *
            context.resources.displayMetrics.density
    // Keyed on the width, so the candidate list is rebuilt only when the pixel width changes, for
    // example on rotation.
    val videos = remember(screenWidthPx) {
        splashCandidates(screenWidthPx.toInt())
    }
    var videoIndex by remember { mutableIntStateOf(0) }
    var videoFinished by remember { mutableStateOf(false) }
    var videoFailed by remember { mutableStateOf(false) }
    // A null or blank message needs no confirmation, so the flag starts true; a different message
    // creates a fresh flag.
    var recoveryAcknowledged by remember(recoveryMessage) {
        mutableStateOf(recoveryMessage.isNullOrBlank())
    }
    // Starts at 0 percent with the loading text until the coordinator reports its first progress.
    var progress by remember(initialStatus) { mutableStateOf(StartupProgress(initialStatus, 0)) }
    val applicationContext = context.applicationContext
    val coordinator = remember(applicationContext) {
        StartupCoordinator(applicationContext)
    }
    // Created once per composition and muted; repeat is off so playback reaches STATE_ENDED
    // instead of looping.
    val player = remember {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = true
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Pausing holds the last frame while the progress overlay fades in over it.
                if (playbackState == Player.STATE_ENDED) {
                    player.pause()
                    videoFinished = true
                }
            }

            // Each error advances to the next candidate, which reloads through the videoIndex
            // effect. On the last candidate, marking the video both failed and finished switches
            // to the image and still lets the checks run.
            override fun onPlayerError(error: PlaybackException) {
                if (videoIndex < videos.lastIndex) {
                    videoIndex += 1
                } else {
                    videoFailed = true
                    videoFinished = true
                }
            }
        }
        player.addListener(listener)
        // Releasing here ties the player's native resources to this screen leaving the
        // composition.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Runs again on each index change. Resetting videoFinished keeps the overlay and checks
    // waiting for the newly loaded candidate.
    LaunchedEffect(videoIndex) {
        videoFinished = false
        player.setMediaItem(
            MediaItem.fromUri(
                Uri.parse(
                    "android.resource://${context.packageName}/" +
                        "${videos[videoIndex].resource}"
                )
            )
        )
        player.prepare()
        player.play()
    }

    LaunchedEffect(videoFinished, recoveryAcknowledged) {
        // The effect restarts whenever either key changes, but it proceeds only when both are
        // true, so the checks start at most once per such pair.
        if (!videoFinished || !recoveryAcknowledged) return@LaunchedEffect

        // Intermediate progress is pushed through the callback; the final progress from the result
        // overwrites it.
        val startupResult = coordinator.runChecks { progress = it }
        progress = startupResult.progress
        // Keeps the final status visible for 450 ms before leaving the screen.
        delay(450)
        // The selection is read from preferences only after the checks finish, so it reflects
        // their state at that moment.
        onStartupFinished(
            SurveillancePreferences.readStartupSelection(
                context.applicationContext
            ),
            startupResult.serverFailureReason,
            startupResult.updateCheckResult
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Only reached after every candidate has failed to play.
        if (videoFailed) {
            Image(
                painter = painterResource(R.drawable.im_security),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .align(Alignment.Center),
                contentScale = ContentScale.Fit
            )
        } else {
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        // Keeps the last frame on screen if the player is reset, instead of
                        // showing the shutter colour.
                        setKeepContentOnPlayerReset(true)
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        this.player = player
                    }
                },
                update = { playerView -> playerView.player = player },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Fades in once playback ends or every candidate has failed, covering the full screen.
        AnimatedVisibility(
            visible = videoFinished,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxSize(),
            enter = fadeIn()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The 0.68 and 0.32 weights place the indicator and text below the vertical
                // centre.
                Spacer(modifier = Modifier.weight(0.68f))
                CircularProgressIndicator(
                    modifier = Modifier.wrapContentSize(),
                    color = Color.White,
                    trackColor = Color(0x44000000)
                )
                Text(
                    text = stringResource(
                        R.string.startup_progress_format,
                        progress.status,
                        progress.percent
                    ),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 18.dp)
                )
                // Any warning from the checks adds the limited-mode notice under the progress
                // line.
                if (progress.warnings.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.startup_limited_mode),
                        color = IMRed,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                Spacer(modifier = Modifier.weight(0.32f))
            }
        }

        // The dialog has an empty dismiss handler, so it closes only through its button. That
        // button sets recoveryAcknowledged and unblocks the checks.
        if (!recoveryAcknowledged) {
            recoveryMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { message ->
                    AlertDialog(
                        onDismissRequest = {},
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    onRecoveryAcknowledged()
                                    recoveryAcknowledged = true
                                }
                            ) {
                                Text(stringResource(R.string.crash_recovery_continue))
                            }
                        },
                        title = {
                            Text(stringResource(R.string.crash_recovery_title))
                        },
                        text = { Text(message) },
                        containerColor = IMNearBlack,
                        titleContentColor = Color.White,
                        textContentColor = Color.White
                    )
                }
        }
    }
}

/**
 * One bundled splash resource with its pixel dimensions, used for ranking and for the decoder size
 * query.
 */
private data class SplashVideo(
    val resource: Int,
    val width: Int,
    val height: Int
)

// Decodable videos up to the target width come first, then any up to it,
// then larger ones by ascending width as a last resort.
private fun splashCandidates(screenWidthPx: Int): List<SplashVideo> {
    val videos = listOf(
        SplashVideo(R.raw.im_security_splash_4k, 3840, 2160),
        SplashVideo(R.raw.im_security_splash_1080p, 1920, 1080),
        SplashVideo(R.raw.im_security_splash_720p, 1280, 720)
    )
    /**
     * Maps the screen to the largest preferred width, e.g. 2560 px gives 1920 and 1280 px gives
     * 1280.
     */
    val targetMaxWidth = when {
        screenWidthPx >= 3000 -> 3840
        screenWidthPx >= 1600 -> 1920
        else -> 1280
    }
    /**
     * Example at 1920 px where only 720p decodes: the first list is [720p], the second is [1080p,
     * 720p] and the third is [4k]. distinctBy keeps the first occurrence, giving 720p, 1080p, 4k.
     * If every size decodes, the result is 1080p, 720p, 4k.
     */
    return (
        videos
            .filter {
                it.width <= targetMaxWidth && supportsAvcSize(it.width, it.height)
            } +
            videos.filter { it.width <= targetMaxWidth } +
            videos
                .filter { it.width > targetMaxWidth }
                .sortedBy { it.width }
        ).distinctBy { it.resource }
}

/**
 * True if any non-encoder AVC codec reports the size as supported. Any exception from the codec
 * query yields false, so that video drops to the later lists.
 */
private fun supportsAvcSize(width: Int, height: Int): Boolean {
    return runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .asSequence()
            .filterNot { it.isEncoder }
            .filter { codec ->
                codec.supportedTypes.any { type ->
                    type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                }
            }.any { codec ->
                val avcType = codec.supportedTypes.first { type ->
                    type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                }
                // A codec without video capabilities counts as not supporting the size.
                codec.getCapabilitiesForType(avcType)
                    .videoCapabilities
                    ?.isSizeSupported(width, height) == true
            }
    }.getOrDefault(false)
}
