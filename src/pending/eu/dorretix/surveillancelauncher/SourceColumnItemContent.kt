package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Renders one source row; a row is selected when its id equals selectedSourceId, so a null id
 * selects none.
 */
internal class `SourceColumnItemContent`(private val items: List<FileManagerSource>, private val sources: List<FileManagerSource>, private val selectedSourceId: String?, private val firstSourceRequester: FocusRequester, private val onSourceSelected: (FileManagerSource) -> Unit) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
        // Rows come from items, but "first" is decided by sources, so the two lists may differ.
        val source = items[index]
        FileManagerSourceRow(
            source = source,
            selected = source.id == selectedSourceId,
            // Only the first source receives the initial focus requester
            modifier = if (source.id == sources.firstOrNull()?.id) {
                Modifier.focusRequester(firstSourceRequester)
            } else {
                Modifier
            },
            onClick = `SourceSelectedClick`(onSourceSelected, source)
        )
}
    }
