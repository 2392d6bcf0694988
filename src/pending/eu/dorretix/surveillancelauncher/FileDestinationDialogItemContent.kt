package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import java.io.File

class FileDestinationDialogItemContent(
    private val items: List<File>,
    private val mayGoUp: Boolean,
    private val directories: List<File>,
    private val firstFocusRequester: FocusRequester,
    private val onDirectoryChanged: (File) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Work out change bits only when the caller left them unset: bits 1-3 hold scope and bits
        // 4-6 hold index, where 0b0100 or 0b00100000 means changed.
        if ((changed and 0b1110) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b01110000) == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skip recomposition when neither scope nor index changed
        if ((dirty and 0b1011011011) != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // index comes from the lazy list and must be a valid position in items.
            val item = items[index]
            composer.startReplaceGroup(-801251573)
            // The focus requester goes to the first directory only when mayGoUp is false, so
            // exactly one row takes initial focus; every other row gets null.
            FileManagerActionButton(
                item.name,
                { onDirectoryChanged(item) },
                Modifier.fillMaxWidth(),
                if (!mayGoUp && item == directories.firstOrNull()) firstFocusRequester else null,
                composer,
                384,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Inputs are unchanged, so the row's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
