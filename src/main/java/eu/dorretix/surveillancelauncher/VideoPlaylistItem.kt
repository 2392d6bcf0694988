/*
 * Renders one lazy-list playlist row labelled by file name; only the current row gets the focus
 * requester, so focus can be moved to it.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.io.File

@Composable
internal fun LazyItemScope.VideoPlaylistItem(
    items: List<String>,
    currentIndex: Int,
    currentFocusRequester: FocusRequester,
    onItemSelected: (Int) -> Unit,
    index: Int
) {
    // index must lie within items, or get throws.
    val path = items.get(index)
    VideoPlaylistRow(
        label = File(path).name,
        isCurrent = index == currentIndex,
        modifier = if (index == currentIndex) Modifier.focusRequester(currentFocusRequester) else Modifier,
        onClick = {
            onItemSelected(index)
        }
    )
}
