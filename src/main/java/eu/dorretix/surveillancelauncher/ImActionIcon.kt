package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Icons drawn in front of drawer item labels.
 */
internal enum class ImIconId { Home, Plus }

/**
 * A line icon of the given size drawn on a 24-unit grid, with a gap after it for the label that
 * follows in the same row.
 */
@Composable
internal fun ImActionIcon(icon: ImIconId, size: Dp, color: Color) {
    Canvas(modifier = Modifier.padding(end = 10.dp).size(size)) {
        val unit = this.size.minDimension / 24f
        val stroke = unit * 2.2f
        when (icon) {
            ImIconId.Home -> {
                // Roof from the left eave over the ridge to the right eave, then the walls and floor.
                val roof = Path().apply {
                    moveTo(unit * 3f, unit * 11.5f)
                    lineTo(unit * 12f, unit * 3.5f)
                    lineTo(unit * 21f, unit * 11.5f)
                }
                drawPath(roof, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                val body = Path().apply {
                    moveTo(unit * 6f, unit * 9.5f)
                    lineTo(unit * 6f, unit * 20f)
                    lineTo(unit * 18f, unit * 20f)
                    lineTo(unit * 18f, unit * 9.5f)
                }
                drawPath(body, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // Door
                drawLine(color, Offset(unit * 10.5f, unit * 20f), Offset(unit * 10.5f, unit * 14f), stroke)
                drawLine(color, Offset(unit * 10.5f, unit * 14f), Offset(unit * 13.5f, unit * 14f), stroke)
                drawLine(color, Offset(unit * 13.5f, unit * 14f), Offset(unit * 13.5f, unit * 20f), stroke)
            }

            ImIconId.Plus -> {
                drawLine(color, Offset(unit * 12f, unit * 4f), Offset(unit * 12f, unit * 20f), stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(unit * 4f, unit * 12f), Offset(unit * 20f, unit * 12f), stroke, cap = StrokeCap.Round)
            }
        }
    }
}
