/*
 * Shows a list of image file paths one at a time, full screen, with a bottom toolbar for previous,
 * next and zoom. Changing currentIndex restarts a LaunchedEffect that resets zoom, stores the path
 * and test-decodes the file on the IO dispatcher to set loadFailed. The Box then shows either an
 * ImageView that decodes the same path again in its update block, or an error text. Toolbar
 * buttons only change the currentIndex and zoom state, and zoom is applied as a Compose scale on
 * the hosted view.
 */
package eu.dorretix.surveillancelauncher

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun InternalImageViewerScreen(
    playlist: List<String>,
    startIndex: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The back press is passed straight to the caller's onBack.
    BackHandler(onBack = onBack)

    // Blank paths are dropped, so every index below refers to the filtered list, not to the
    // playlist as given.
    val validPlaylist = remember(playlist) { playlist.filter { it.isNotBlank() } }
    // Keyed on the filtered list and startIndex, so a new playlist resets the position; for
    // example, startIndex 7 with three valid paths becomes 2, and an empty list gives coerceIn(0,
    // 0), which is 0.
    var currentIndex by remember(validPlaylist, startIndex) {
        mutableIntStateOf(startIndex.coerceIn(0, (validPlaylist.size - 1).coerceAtLeast(0)))
    }
    var zoom by remember { mutableFloatStateOf(1f) }
    var imagePath by remember { mutableStateOf<String?>(null) }
    var loadFailed by remember { mutableStateOf(false) }

    // When the index changes during a decode, the running effect is cancelled and a new one starts
    // for the new index.
    LaunchedEffect(validPlaylist, currentIndex) {
        zoom = 1f
        val path = validPlaylist.getOrNull(currentIndex)
        imagePath = path
        // With an empty list, getOrNull returns null, so the error text shows and the toolbar
        // stays usable.
        if (path == null) {
            loadFailed = true
            return@LaunchedEffect
        }
        // The bitmap is only a success test: a null result or any thrown error counts as a
        // failure.
        loadFailed = withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(path) != null }.getOrDefault(false)
        }.not()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The error text also shows while imagePath is still null, before the first effect run has
        // stored a path.
        if (!loadFailed && imagePath != null) {
            // The factory creates the ImageView once, and update runs again when imagePath changes
            // and decodes the file on the calling thread.
            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        // FIT_CENTER keeps the aspect ratio inside the view, and the zoom is
                        // applied on top of that through Modifier.scale.
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        adjustViewBounds = true
                    }
                },
                update = { imageView ->
                    val bmp = BitmapFactory.decodeFile(imagePath)
                    imageView.setImageBitmap(bmp)
                },
                modifier = Modifier
                    .fillMaxSize()
                    .scale(zoom)
            )
        } else {
            Text(
                stringResource(R.string.internal_image_load_error),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Floating toolbar --------- [‹] [−] [1:1] [+] [›]
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled at index 0, so a click can never push the index below zero.
            InternalImageAction(
                text = "‹",
                enabled = currentIndex > 0,
                description = stringResource(R.string.internal_media_previous)
            ) { currentIndex -= 1 }
            // Steps of 0.25 with a floor of 0.5: from 1.0, two presses give 0.75 and then 0.5, and
            // further presses leave it there.
            InternalImageAction(
                text = "−",
                enabled = true,
                description = stringResource(R.string.internal_image_zoom_out)
            ) { zoom = (zoom - 0.25f).coerceAtLeast(0.5f) }
            InternalImageAction(
                text = "1:1",
                enabled = true,
                description = stringResource(R.string.internal_image_fit)
            ) { zoom = 1f }
            // The ceiling is 4, reached from 1.0 after twelve presses.
            InternalImageAction(
                text = "+",
                enabled = true,
                description = stringResource(R.string.internal_image_zoom_in)
            ) { zoom = (zoom + 0.25f).coerceAtMost(4f) }
            // lastIndex is -1 for an empty list, so this button is disabled whenever no next path
            // exists.
            InternalImageAction(
                text = "›",
                enabled = currentIndex < validPlaylist.lastIndex,
                description = stringResource(R.string.internal_media_next)
            ) { currentIndex += 1 }
        }
    }
}

/**
 * A 52 dp square button in which enabled controls the background, the text colour, the focus
 * target and whether clicks are taken.
 */
@Composable
private fun InternalImageAction(
    text: String,
    enabled: Boolean,
    description: String,
    onClick: () -> Unit
) {
    // Stato di focus esplicito: serve a cambiare colore e spessore del bordo.
    var focused by remember { mutableStateOf(false) }
    // The ring decides the border: 3 dp in IMRed when shown, otherwise 1 dp grey.
    val showRing = globalFocusFrameVisible(focused)
    val shape = RoundedCornerShape(10.dp)
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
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
                // Nessuna indication: il bordo del focus fornisce già il feedback visivo.
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) Color.White else Color.Gray, style = MaterialTheme.typography.titleLarge)
    }
}
