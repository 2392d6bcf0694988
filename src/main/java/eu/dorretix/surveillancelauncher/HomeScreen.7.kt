package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// Status bar with the clock, the CPU and RAM usage, the network state, and the page
// navigation with the page add and delete buttons.
@Composable
internal fun HomeStatusBar(
    date: Date,
    restricted: Boolean,
    systemSnapshot: SystemUsageSnapshot,
    networkSnapshot: NetworkUsageSnapshot,
    page: Int,
    pageCount: Int,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
    modifier: Modifier = Modifier,
    showGroupActions: Boolean = false,
    addRequester: FocusRequester? = null,
    deleteRequester: FocusRequester? = null,
    onAdd: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    // The formatter is created once, with the locale current at first composition.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()) }
    // The date is reformatted only when it changes.
    val dateText = remember(date) { dateFormat.format(date) }
    // Rounded and clamped, so 100.4 shows as 100 and -0.3 as 0.
    val load = (systemSnapshot.cpuPercent.roundToInt().coerceIn(0, 100))
    val ram = (systemSnapshot.ramPercent.roundToInt().coerceIn(0, 100))
    val bandwidth = networkSnapshot.availableMbps
    // The restricted-trial title replaces all usage figures, even when network data is available.
    val status = if (restricted) {
        stringResource(R.string.license_trial_restricted_title)
    } else if (bandwidth != null && bandwidth > 0.0) {
        val usedMbps = networkSnapshot.usedMbps
        // The bandwidth check above rules out null and zero before this division. For example, 25
        // Mbps used of 100 Mbps gives 25, and use above capacity is clamped to 100.
        val percent = (usedMbps / bandwidth * 100.0).roundToInt().coerceIn(0, 100)
        stringResource(R.string.system_network_status_format, load, ram, usedMbps, percent, bandwidth)
    } else {
        // With unknown or zero bandwidth, only the used Mbps is shown, without a percentage.
        stringResource(R.string.system_network_status_unavailable, load, ram, networkSnapshot.usedMbps)
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xE6101215), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = dateText,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        // Centered in the shared Box, independent of the widths of the clock and navigation row.
        Text(
            text = status,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.align(Alignment.Center)
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled when there is only a single page.
            PageNavigationButton(stringResource(R.string.page_previous), stringResource(R.string.page_previous_symbol), pageCount > 1, onPreviousPage)
            // The page is zero-based, so index 0 of 3 reads as 1 of 3.
            Text(
                text = stringResource(R.string.page_indicator, page + 1, pageCount),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 5.dp)
            )
            PageNavigationButton(stringResource(R.string.page_next), stringResource(R.string.page_next_symbol), pageCount > 1, onNextPage)
            if (showGroupActions) {
                GroupIconButton(GroupActionIcon.Plus, stringResource(R.string.page_add), Modifier.padding(start = 14.dp), focusRequester = addRequester, onClick = onAdd)
                // Delete is offered only while more than one page exists, so the last page can
                // never be removed from here.
                if (pageCount > 1) {
                    GroupIconButton(GroupActionIcon.Delete, stringResource(R.string.page_delete), Modifier.padding(start = 6.dp), focusRequester = deleteRequester, onClick = onDelete)
                }
            }
        }
    }
}
