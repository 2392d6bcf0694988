package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Chooser row for the built-in viewer; its title depends on whether the pending media is a video.
 */
internal class MediaChooserInternalItem(
    private val request: PendingMediaOpen,
    private val onInternalSelected: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FileManagerChooserRow(
            title = if (request.isVideo) {
                stringResource(R.string.file_manager_internal_video_player)
            } else {
                stringResource(R.string.file_manager_internal_image_viewer)
            },
            onClick = onInternalSelected
        )
    }
}
