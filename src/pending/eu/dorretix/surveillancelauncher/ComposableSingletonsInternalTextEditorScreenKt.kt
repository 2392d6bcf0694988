package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsInternalTextEditorScreenKt {

    internal val lambda_1: @Composable () -> Unit = {
        Text(stringResource(R.string.internal_text_editor_content))
    }

    /**
     * The RowScope receiver fits row-based slots such as button content. lambda_1 has no receiver
     * and suits plain slots.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.internal_text_editor_save))
    }
}
