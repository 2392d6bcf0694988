/*
 * Renders the body of a camera-picking dialog inside a caller's Column. It shows a title, then
 * either an empty-state message or a scrollable list with one row per camera, then a full-width
 * cancel button. The caller owns the scroll state and every focus requester, so it can move focus
 * to a row or to cancel. Choosing a row reports that camera's id through onSelect.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CameraAssignDialogContent(
    cameras: List<ConnectedCamera>,
    listState: LazyListState,
    usageHint: (String) -> String?,
    currentCameraId: String?,
    onSelect: (String) -> Unit,
    onCancel: () -> Unit,
    cancelFocusRequester: FocusRequester,
    itemFocusRequesters: List<FocusRequester>
) {
    Text(
        text = stringResource(R.string.tile_assign_title),
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall
    )
    // With no cameras only the message is shown, but the cancel button below is still rendered so
    // the dialog can be closed.
    if (cameras.isEmpty()) {
        Text(
            text = stringResource(R.string.tile_assign_no_cameras),
            modifier = Modifier.padding(top = 14.dp),
            color = Color(0xFFD2D5DA),
            style = MaterialTheme.typography.bodyLarge
        )
    } else {
        // Capping the height at 300dp makes a long list scroll inside the dialog instead of
        // pushing the cancel button down.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .padding(top = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are camera ids, so they must be unique. itemFocusRequesters is indexed by
            // position and must hold at least cameras.size entries. A null currentCameraId marks
            // no row as current.
            itemsIndexed(cameras, key = { _, camera -> camera.id }) { index, camera ->
                CameraAssignRow(
                    name = camera.name,
                    statusText = usageHint(camera.id),
                    isCurrent = camera.id == currentCameraId,
                    focusRequester = itemFocusRequesters[index],
                    onClick = { onSelect(camera.id) }
                )
            }
        }
    }
    FocusedTextButton(
        text = stringResource(R.string.action_cancel),
        onClick = onCancel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        focusRequester = cancelFocusRequester
    )
}
