package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * These are shared slot contents, each created once and reused, so none of them reads screen
 * state.
 */
object ComposableSingletonsFileManagerScreenKt {

    /**
     * The RowScope receiver lets this fit slots laid out as a row, such as button content.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.file_manager_cancel))
    }

    /**
     * This is empty content for a slot that must be given a value but should show nothing.
     */
    internal val lambda_2: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambda_3: @Composable () -> Unit = {
        // Renders nothing
    }

    /**
     * This is the rename confirm label. lambda_5 is its cancel counterpart and uses the shared
     * action_cancel string, not file_manager_cancel.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.file_manager_action_rename))
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_rename_title))
    }

    internal val lambda_7: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_rename_name))
    }

    internal val lambda_8: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_delete_title))
    }

    internal val lambda_9: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_overwrite_title))
    }

    internal val lambda_10: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambda_11: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambda_12: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_folder_delete_title))
    }

    internal val lambda_13: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_selection_delete_title))
    }

    internal val lambda_14: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_selection_conflict_title))
    }

    internal val lambda_15: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambda_16: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambda_17: @Composable () -> Unit = {
        Text(stringResource(R.string.file_manager_text_open_title))
    }
}
