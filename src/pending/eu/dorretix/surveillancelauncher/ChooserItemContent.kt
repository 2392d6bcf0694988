package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class `ChooserItemContent`(private val items: List<ExternalMediaApp>, private val onExternalSelected: (ExternalMediaApp) -> Unit) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        FileManagerChooserRow(
            title = app.label,
            onClick = remember(onExternalSelected, app) {
                `ExternalAppSelectedClick`(onExternalSelected, app)
            }
        )
}
    }
