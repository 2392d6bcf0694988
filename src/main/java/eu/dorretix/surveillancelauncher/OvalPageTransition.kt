/*
 * Runs a two-phase red oval wipe: it covers the screen, runs a suspend callback behind a full red
 * loading layer, then opens a growing hole in the red to reveal the page. A LaunchedEffect keyed
 * on running drives one shared Animatable through both phases, and the revealingPage flag tells
 * the Canvas whether to paint a growing oval or erase one from a red fill. While running, the box
 * swallows all pointer input.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import kotlin.math.hypot

@Composable
fun OvalPageTransition(
    running: Boolean,
    onCovered: suspend () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val progress = remember { Animatable(0f) }
    var showInitialLoading by remember { mutableStateOf(false) }
    var revealingPage by remember { mutableStateOf(false) }

    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        revealingPage = false

        // Resetting to zero makes a rerun start from an empty screen instead of the full oval left
        // by the previous run.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(650))
        // The oval now covers everything, so the solid red box can take over without a visible
        // seam.
        showInitialLoading = true

        // A failure while covered is ignored; the page is revealed either way.
        runCatching { onCovered() }
        showInitialLoading = false
        revealingPage = true
        // Restarting from zero makes the cleared hole grow from the bottom-left corner.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(650))
        onFinished()
    }

    // Nothing is drawn while idle.
    if (!running) return

    Box(
        modifier = modifier.fillMaxSize()
            .focusable()
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Consuming each change keeps taps and drags from reaching the page
                        // underneath.
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer {
            // Offscreen compositing makes BlendMode.Clear erase only this layer's red instead of
            // the content beneath.
            compositingStrategy = CompositingStrategy.Offscreen
        }) {
            // The oval is centred on the bottom-left corner, with semi-axes of 1.2 and 1 times the
            // diagonal, so at progress 1 it covers the far corner. On a 1080x1920 screen at
            // progress 0.5, the radius is about 1101, giving a 2643x2203 oval at (-1322, 819).
            val maxRadius = hypot(size.width, size.height)
            val radius = maxRadius * progress.value
            val startX = -(radius * 1.2f)
            val startY = size.height - radius
            val ovalSize = Size(radius * 2.4f, radius * 2f)
            if (revealingPage) {
                drawRect(IMRed)
                drawOval(
                    color = Color.Transparent,
                    topLeft = Offset(startX, startY),
                    size = ovalSize,
                    blendMode = BlendMode.Clear
                )
            } else {
                drawOval(
                    color = IMRed,
                    topLeft = Offset(startX, startY),
                    size = ovalSize
                )
            }
        }

        if (showInitialLoading) {
            Box(
                modifier = Modifier.fillMaxSize().background(IMRed),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.White, trackColor = Color(0x44000000))
            }
        }
    }
}
