package eu.dorretix.surveillancelauncher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

private class GridGroupDropdownLabel(
    private val enabled: Boolean,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Disabled labels turn grey; text stays on one line, cut with an ellipsis when too long.
        Text(
            label,
            color = if (enabled) Color.White else Color(0xFF73777E),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
