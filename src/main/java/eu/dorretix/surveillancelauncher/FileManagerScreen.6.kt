package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack

@Composable
internal fun FileManagerSelectionIconCanvas(icon: FileManagerSelectionIcon) {
    // Coordinates are fractions of the canvas, so the glyph scales with the 20dp size.
    Canvas(modifier = Modifier.size(20.dp)) {
        // drawLine takes a separate strokeWidth, so stroke.width is passed there to keep lines and
        // outlines equally thick.
        val stroke = Stroke(width = 2.dp.toPx())
        val w = size.width
        val h = size.height

        when (icon) {
            FileManagerSelectionIcon.COPY -> {
                // The squares are offset by 0.28 of the size. At 20dp they span 1.6 to 12.8dp and
                // 7.2 to 18.4dp.
                drawRect(Color.White, topLeft = Offset(w * 0.08f, h * 0.08f), size = Size(w * 0.56f, h * 0.56f), style = stroke)
                drawRect(Color.White, topLeft = Offset(w * 0.36f, h * 0.36f), size = Size(w * 0.56f, h * 0.56f), style = stroke)
            }
            FileManagerSelectionIcon.MOVE -> {
                // The shaft stops at 0.88, just short of the chevron tip at 0.90.
                drawLine(Color.White, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.88f, h * 0.5f), strokeWidth = stroke.width)
                // The path is left open, so only the two arrowhead strokes are drawn.
                val arrow = Path().apply {
                    moveTo(w * 0.58f, h * 0.20f)
                    lineTo(w * 0.90f, h * 0.50f)
                    lineTo(w * 0.58f, h * 0.80f)
                }
                drawPath(arrow, Color.White, style = stroke)
            }
            FileManagerSelectionIcon.DELETE -> {
                drawLine(Color.White, Offset(w * 0.12f, h * 0.22f), Offset(w * 0.88f, h * 0.22f), strokeWidth = stroke.width)
                drawLine(Color.White, Offset(w * 0.38f, h * 0.08f), Offset(w * 0.62f, h * 0.08f), strokeWidth = stroke.width)
                drawRect(Color.White, topLeft = Offset(w * 0.22f, h * 0.30f), size = Size(w * 0.56f, h * 0.62f), style = stroke)
                drawLine(Color.White, Offset(w * 0.42f, h * 0.42f), Offset(w * 0.42f, h * 0.80f), strokeWidth = stroke.width)
                drawLine(Color.White, Offset(w * 0.58f, h * 0.42f), Offset(w * 0.58f, h * 0.80f), strokeWidth = stroke.width)
            }
        }
    }
}

@Composable
internal fun FileManagerMiniIcon(
    visual: FileManagerEntryVisual = FileManagerEntryVisual.FOLDER,
    isUp: Boolean = false
) {
    // Coordinates here are fixed dp inside a 24dp box, so changing the canvas size will not scale
    // the shapes.
    Canvas(modifier = Modifier.size(24.dp)) {
        // isUp takes precedence, and visual is ignored whenever it is true.
        if (isUp) {
            drawRoundRect(
                Color.White,
                topLeft = Offset(3.dp.toPx(), 4.dp.toPx()),
                size = Size(18.dp.toPx(), 16.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
            // Drawn in IMNearBlack over the filled white card, so the dot reads as a hole.
            drawCircle(IMNearBlack, radius = 1.4.dp.toPx(), center = Offset(17.dp.toPx(), 16.dp.toPx()))
        } else {
            when (visual) {
                FileManagerEntryVisual.FOLDER -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 7.dp.toPx()),
                        size = Size(20.dp.toPx(), 13.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    // The tab spans y 4 to 10 and overlaps the body starting at y 7, so the two
                    // merge into one shape.
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(3.dp.toPx(), 4.dp.toPx()),
                        size = Size(9.dp.toPx(), 6.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx())
                    )
                }
                FileManagerEntryVisual.VIDEO -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 5.dp.toPx()),
                        size = Size(20.dp.toPx(), 14.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    // The triangle spans y 9 to 15, centred on y 12, the same centre as the 5 to
                    // 19 frame.
                    val play = Path().apply {
                        moveTo(10.dp.toPx(), 9.dp.toPx())
                        lineTo(10.dp.toPx(), 15.dp.toPx())
                        lineTo(16.dp.toPx(), 12.dp.toPx())
                        close()
                    }
                    drawPath(play, IMNearBlack)
                }
                FileManagerEntryVisual.IMAGE -> {
                    drawRoundRect(
                        Color.White,
                        topLeft = Offset(2.dp.toPx(), 4.dp.toPx()),
                        size = Size(20.dp.toPx(), 16.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    )
                    drawCircle(IMNearBlack, radius = 2.dp.toPx(), center = Offset(16.dp.toPx(), 9.dp.toPx()))
                    val mountain = Path().apply {
                        moveTo(5.dp.toPx(), 17.dp.toPx())
                        lineTo(10.dp.toPx(), 11.dp.toPx())
                        lineTo(13.dp.toPx(), 14.dp.toPx())
                        lineTo(16.dp.toPx(), 12.dp.toPx())
                        lineTo(20.dp.toPx(), 17.dp.toPx())
                        close()
                    }
                    drawPath(mountain, IMNearBlack)
                }
                else -> {
                    val file = Path().apply {
                        moveTo(5.dp.toPx(), 2.dp.toPx())
                        lineTo(15.dp.toPx(), 2.dp.toPx())
                        lineTo(20.dp.toPx(), 7.dp.toPx())
                        lineTo(20.dp.toPx(), 22.dp.toPx())
                        lineTo(5.dp.toPx(), 22.dp.toPx())
                        close()
                    }
                    drawPath(file, Color.White, style = Stroke(width = 1.8.dp.toPx()))
                }
            }
        }
    }
}
