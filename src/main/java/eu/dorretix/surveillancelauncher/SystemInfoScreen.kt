/*
 * Renders a scrolling, read-only panel of device, CPU, memory, storage, network and app details,
 * taken from a SystemInfoSnapshot that a background loop keeps refreshing. SystemInfoScreen owns
 * the snapshot state: an effect polls SystemInfoReader.read on the IO dispatcher and writes each
 * result into Compose state, which recomposes every row. The cards are built as two composable
 * lambdas, which are either called one after the other or placed side by side, depending on
 * whether the screen is taller than it is wide. Focus starts on the update button, can be
 * requested again through focusRestoreRequest, and is registered with RegisterGlobalFocusRestorer.
 * SystemInfoCard and SystemInfoRow supply the framed-section and label/value layouts.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Read-only "System information" panel.
 *
 * Device / CPU / Memory / Storage / Network / App info sections, laid out in one column in
 * portrait and two columns in landscape. The App section holds the app-update button.
 * Values are read at once, again after 700 ms and then every 2 s; Back returns to settings.
 */
@Composable
internal fun SystemInfoScreen(
    availableAppUpdate: AppUpdateInfo?,
    onAppUpdateRequested: () -> Unit,
    onBackToSettings: () -> Unit,
    modifier: Modifier = Modifier,
    focusRestoreRequest: Int = 0,
) {
    val context = LocalContext.current
    // This one requester is shared by the initial-focus effect, the restore effect, the global
    // restorer and the update button. It only works once the button has attached it, which is why
    // each requestFocus call is wrapped in runCatching.
    val checkUpdateFocusRequester = remember { FocusRequester() }
    // Null until the first read finishes; until then every row, except the optional
    // reported-memory row, shows propertyUnavailable.
    var systemInfo by remember { mutableStateOf<SystemInfoSnapshot?>(null) }

    LaunchedEffect(Unit) {
        // Yielding lets the first composition finish, so the button can attach the requester
        // before focus is requested. If it is still unattached, runCatching swallows the failure.
        yield()
        runCatching { checkUpdateFocusRequester.requestFocus() }
    }
    LaunchedEffect(focusRestoreRequest) {
        // Zero or below means no restore was asked for. Because the effect is keyed on the value,
        // only a changed positive value triggers another attempt, and sending the same number
        // twice does nothing.
        if (focusRestoreRequest <= 0) return@LaunchedEffect
        delay(160)
        runCatching { checkUpdateFocusRequester.requestFocus() }
    }
    RegisterGlobalFocusRestorer(
        key = "system_info_app_update",
        focusRequester = checkUpdateFocusRequester,
    )

    // Keyed on the context, so the loop restarts if the context changes. The loop has no exit and
    // ends only when the effect is cancelled as the screen leaves composition; delay is where that
    // cancellation is observed.
    LaunchedEffect(context) {
        val reader = SystemInfoReader(context.applicationContext)
        // The first delay is 700 ms and every later one is 2000 ms. Reads therefore start at about
        // 0, 700, 2700 and 4700 ms, each shifted by however long the previous read took.
        var intervalMs = 700L
        while (true) {
            // The reader runs off the main thread, and the assignment happens back on the effect's
            // own context once read returns.
            systemInfo = withContext(Dispatchers.IO) {
                reader.read()
            }
            delay(intervalMs)
            intervalMs = 2_000L
        }
    }

    // Resolved once per composition so both column lambdas can reuse the same fallback text.
    val propertyUnavailable = stringResource(R.string.system_info_unavailable)
    val configuration = LocalConfiguration.current
    // The comparison is strict, so a square screen counts as landscape and gets the two-column
    // layout.
    val isPortrait = configuration.screenHeightDp > configuration.screenWidthDp

    // The preview key handler sits on the outermost column, so it sees keys before the focused
    // update button does. Padding is applied inside verticalScroll, so the 24 dp inset scrolls
    // along with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Only the Back key-down is consumed. Back key-up and all other keys return
                    // false, so they still reach focused children, for example DPAD navigation and
                    // button clicks.
                    onBackToSettings()
                    true
                } else {
                    false
                }
            }
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.system_info_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )

        // Both layouts call the same lambdas, so each card is defined once. Its cards are emitted
        // into whichever Column invokes it, either the outer 16 dp-spaced column or one of the
        // weighted columns below.
        val leftColumnContent: @Composable () -> Unit = {
            SystemInfoCard(stringResource(R.string.system_info_section_device)) {
                SystemInfoRow(
                    stringResource(R.string.system_info_device_name),
                    systemInfo?.deviceName ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_manufacturer),
                    systemInfo?.manufacturer ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_model),
                    systemInfo?.model ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_android_version),
                    systemInfo?.androidVersion ?: propertyUnavailable,
                )
            }

            SystemInfoCard(stringResource(R.string.system_info_section_cpu)) {
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_chip),
                    systemInfo?.cpuChip ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_architecture),
                    systemInfo?.cpuArchitecture ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_cores),
                    systemInfo?.cpuCores ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_frequency_max),
                    systemInfo?.cpuMaxFrequency ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_frequency_min),
                    systemInfo?.cpuMinFrequency ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_frequency_current),
                    systemInfo?.cpuCurrentFrequency ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_cpu_usage),
                    systemInfo?.cpuUsage ?: propertyUnavailable,
                )
            }

            SystemInfoCard(stringResource(R.string.system_info_section_memory)) {
                SystemInfoRow(
                    stringResource(R.string.system_info_memory_total),
                    systemInfo?.memoryTotal ?: propertyUnavailable,
                )
                // Unlike the other rows, this one is omitted rather than replaced by the fallback.
                // It therefore appears only when a snapshot exists and reports a value.
                systemInfo?.memoryReported?.let { reported ->
                    SystemInfoRow(
                        stringResource(R.string.system_info_memory_reported),
                        reported,
                    )
                }
                SystemInfoRow(
                    stringResource(R.string.system_info_memory_available),
                    systemInfo?.memoryAvailable ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_memory_used),
                    systemInfo?.memoryUsed ?: propertyUnavailable,
                )
            }
        }

        val rightColumnContent: @Composable () -> Unit = {
            SystemInfoCard(stringResource(R.string.system_info_section_storage)) {
                SystemInfoRow(
                    stringResource(R.string.system_info_storage_total),
                    systemInfo?.storageTotal ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_storage_used),
                    systemInfo?.storageUsed ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_storage_free),
                    systemInfo?.storageFree ?: propertyUnavailable,
                )
            }

            SystemInfoCard(stringResource(R.string.system_info_section_network)) {
                // The when covers every enum constant plus null with no else branch, so adding a
                // SystemNetworkType constant without a label here fails to compile.
                val networkTypeText = when (systemInfo?.networkType) {
                    SystemNetworkType.WIFI -> stringResource(R.string.system_info_network_wifi)
                    SystemNetworkType.ETHERNET -> stringResource(R.string.system_info_network_ethernet)
                    SystemNetworkType.OTHER -> stringResource(R.string.system_info_network_other)
                    SystemNetworkType.NONE -> stringResource(R.string.system_info_network_none)
                    null -> propertyUnavailable
                }
                SystemInfoRow(
                    stringResource(R.string.system_info_network_type),
                    networkTypeText,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_network_ip),
                    systemInfo?.ipAddress ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_network_link_speed),
                    systemInfo?.linkSpeed ?: propertyUnavailable,
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_network_usage),
                    systemInfo?.networkUsage ?: propertyUnavailable,
                )
            }

            SystemInfoCard(stringResource(R.string.system_info_section_app)) {
                SystemInfoRow(
                    stringResource(R.string.system_info_app_version),
                    "1.0 (2)",
                )
                SystemInfoRow(
                    stringResource(R.string.system_info_build_date),
                    "2026-10-30 22:23:24",
                )
                // Only the label changes with availableAppUpdate; both states call the same
                // onAppUpdateRequested. This button is the target of checkUpdateFocusRequester, so
                // removing it breaks initial focus and focus restore.
                FocusedTextButton(
                    text = stringResource(
                        if (availableAppUpdate != null) {
                            R.string.settings_update_available_action
                        } else {
                            R.string.settings_check_for_updates
                        },
                    ),
                    onClick = onAppUpdateRequested,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    focusRequester = checkUpdateFocusRequester,
                )
            }
        }

        if (isPortrait) {
            // Stack every card in a single column for narrow screens.
            leftColumnContent()
            rightColumnContent()
        } else {
            // Each column has weight 1f, so each takes half of the width left after the 16 dp gap.
            // Top alignment keeps the shorter column pinned to the top when the two columns differ
            // in height.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    leftColumnContent()
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    rightColumnContent()
                }
            }
        }
    }
}

/**
 * Draws a rounded, bordered frame with the title above the caller's rows. Because content runs in
 * this Column's scope, the rows inherit the 6 dp spacing below the title.
 */
@Composable
private fun SystemInfoCard(
    title: String,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFF6E737B), RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = title,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        content()
    }
}

@Composable
private fun SystemInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With weight 1f, the label is measured after the unweighted value and gets only the width
        // left over. A long value therefore squeezes the label, which then ends in an ellipsis.
        Text(
            text = label,
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The value keeps its natural width and is ellipsized only when it alone is wider than the
        // row minus the 12 dp spacing.
        Text(
            text = value,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
