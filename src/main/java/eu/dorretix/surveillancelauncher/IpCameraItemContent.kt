/*
 * Draws one entry of an IP camera scan list: a toggle showing whether the camera is selected, an
 * editable name field, and a line saying whether main and sub stream URLs were found. The entry is
 * read from items at the given index. Each edit copies selections.value, replaces the entry at
 * that same index, and assigns the new list back. The index must therefore be valid in both lists.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack

/**
 * items is the list being rendered, and selections is the shared state that every edit writes
 * into.
 */
internal class IpCameraItemContent(
    private val items: List<IpCameraSelection>,
    private val selections: MutableState<List<IpCameraSelection>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, before anything is drawn.
        val selection = items[index]
        val candidate = selection.candidate
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(IMBlack, RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFF454A52), RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.Companion.fillMaxWidth(),
                verticalAlignment = Alignment.Companion.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val text = if (selection.selected) "\u2713" else "\u25cb"
                // Toggling builds a fresh list rather than changing the old one in place, so the
                // state gets a new value and its readers recompose. The new entry is a copy of the
                // displayed item with only selected flipped.
                FocusedTextButton(
                    text = text,
                    onClick = { 
                        var list = selections.value.toMutableList()
                        list[index] = selection.copy(selected = !selection.selected)
                        selections.value = list
                    },
                    modifier = Modifier.widthIn(min = 52.dp)
                )
                // Each keystroke replaces the entry with a copy that carries the new name.
                // weight(1f) gives the field all the width the button leaves.
                CameraTextField(
                    value = selection.name,
                    onValueChange = { newName ->
                        var list = selections.value.toMutableList()
                        list[index] = selection.copy(name = newName)
                        selections.value = list
                    },
                    label = stringResource(id = R.string.camera_ip_search_name_label),
                    modifier = Modifier.Companion.weight(1.0f),
                    singleLine = true
                )
            }
            // A blank URL, including an empty one, counts as missing.
            val status = if (candidate.mainStreamUrl.isNotBlank()) stringResource(id = R.string.camera_scan_main_available) else stringResource(id = R.string.camera_scan_main_missing)
            val subStatus = if (candidate.subStreamUrl.isNotBlank()) stringResource(id = R.string.camera_scan_sub_available) else stringResource(id = R.string.camera_scan_sub_missing)
            // The start padding of 62dp is the button's 52dp minimum plus the 10dp row spacing, so
            // the status lines up under the name field.
            Text(
                text = "$status    $subStatus",
                modifier = Modifier.Companion.padding(start = 62.dp, top = 6.dp),
                color = Color(0xFFB7BBC2),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
