/*
 * Renders the camera group's name as a single line of white text when the object is called as a
 * composable.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class AppDrawerGroupLabel(
    private val group: CameraGroup
) {
    @Composable
    operator fun invoke() {
        Text(
            text = group.name,
            color = Color.White,
            maxLines = 1
        )
    }
}
