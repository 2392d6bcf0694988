package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.system.Os
import android.system.OsConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File

/**
 * Shared across threads; computed once, then reused.
 */
@Volatile
private var cachedPhysicalRamBytes: Long? = null

@Composable
internal fun FullscreenQualityButton(
    label: String, contentDescription: String, focusRequester: FocusRequester, onClick: () -> Unit, modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val focusVisible = globalFocusFrameVisible(focused)
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .size(width = 72.dp, height = 44.dp)
            .background(Color(0xCC101215), shape)
            .border(if (focusVisible) 3.dp else 1.dp, if (focusVisible) IMRed else Color(0xFF6E737B), shape)
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

internal fun readRamUsagePercent(context: Context): Double {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0.0
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    // Avoids dividing by a zero or negative total.
    if (memoryInfo.totalMem <= 0L) return 0.0

    val physicalRamBytes = physicalRamBytes(memoryInfo.totalMem)
    // Example: totalMem 4,000, physical 3,500, availMem 1,500 gives reserved 500, used 2,000,
    // about 57.1%.
    val reservedBytes = memoryInfo.totalMem - physicalRamBytes
    val usedBytes = (memoryInfo.totalMem - memoryInfo.availMem - reservedBytes).coerceAtLeast(0L)
    return ((usedBytes.toDouble() / physicalRamBytes.toDouble()) * 100.0).coerceIn(0.0, 100.0)
}

// Sums the "managed" pages of all zones in /proc/zoneinfo; falls back to the reported total.
fun physicalRamBytes(reportedTotalBytes: Long): Long {
    // The cached value is clamped to 1..reportedTotalBytes, so callers never divide by zero or
    // exceed the reported total.
    cachedPhysicalRamBytes?.let { return it.coerceIn(1L, reportedTotalBytes) }

    // Any read or parse failure yields 0, which forces the fallback to the reported total.
    val zoneManaged = runCatching {
        File("/proc/zoneinfo").useLines { lines ->
            lines.mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                // Only lines of exactly two tokens, "managed" and a page count, are summed; the
                // sum is then converted from pages to bytes.
                if (parts.size == 2 && parts[0] == "managed") parts[1].toLongOrNull() else null
            }.sum() * Os.sysconf(OsConstants._SC_PAGESIZE)
        }
    }.getOrDefault(0L)
    // Zone total is used only when positive and below 90% of the reported total; e.g. reported
    // 4,000 MB, zones 3,500 MB: 3,500 < 3,600, so 3,500 MB is kept.
    val physical = if (zoneManaged > 0L && zoneManaged < reportedTotalBytes * 9 / 10) zoneManaged else reportedTotalBytes
    return physical.also { cachedPhysicalRamBytes = it }
}

internal fun readAppNetworkBytes(): Long {
    val received = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid())
    val sent = android.net.TrafficStats.getUidTxBytes(android.os.Process.myUid())
    // -1 signals that either counter is unsupported.
    if (received == android.net.TrafficStats.UNSUPPORTED.toLong() || sent == android.net.TrafficStats.UNSUPPORTED.toLong()) return -1L
    return received.coerceAtLeast(0L) + sent.coerceAtLeast(0L)
}

internal fun readEstimatedAvailableBandwidthMbps(context: Context): Double? {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val network = manager.activeNetwork ?: return null
    val capabilities = manager.getNetworkCapabilities(network) ?: return null
    // Down- and upstream estimates are added, negatives count as 0; e.g. 20,000 + 5,000 kbps gives
    // 25.0.
    val downlinkKbps = capabilities.linkDownstreamBandwidthKbps.coerceAtLeast(0) + capabilities.linkUpstreamBandwidthKbps.coerceAtLeast(0)
    return downlinkKbps.takeIf { it > 0 }?.let { it / 1_000.0 }
}
