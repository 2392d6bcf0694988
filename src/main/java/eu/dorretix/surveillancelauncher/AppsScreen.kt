package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.widget.ImageView

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed

import java.text.Collator
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Querying the package manager and loading icons blocks, so this runs on the IO dispatcher.
 */
suspend fun loadInstalledApps(
    context: Context
): List<InstalledApp> = withContext(Dispatchers.IO) {
    val packageManager = context.packageManager

    val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    }

    // On API 33 and later the flags overload is used. Older releases only have the deprecated int
    // overload.
    val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.queryIntentActivities(
            launcherIntent,
            PackageManager.ResolveInfoFlags.of(0)
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(launcherIntent, 0)
    }

    val collator = Collator.getInstance(Locale.getDefault())

    // Duplicates are dropped by the same package/activity key the grid uses, because repeated keys
    // in a lazy grid throw. Sorting follows the locale collator, and equal labels fall back to
    // package name. sortedWith is stable, so two activities of one package with the same label
    // keep their query order.
    resolved.asSequence()
        .mapNotNull { it.toInstalledApp(packageManager) }
        .distinctBy { "${it.packageName}/${it.activityName}" }
        .sortedWith { a, b ->
            val byLabel = collator.compare(a.label, b.label)
            if (byLabel != 0) {
                byLabel
            } else {
                a.packageName.compareTo(b.packageName)
            }
        }
        .toList()
}

private fun ResolveInfo.toInstalledApp(
    packageManager: PackageManager
): InstalledApp? {
    val info = activityInfo ?: return null
    // Entries with a null or blank package or activity name are skipped, since they cannot form a
    // ComponentName.
    val packageName = info.packageName?.takeUnless { it.isBlank() } ?: return null
    val activityName = info.name?.takeUnless { it.isBlank() } ?: return null

    // A null or blank label falls back to the package name, so every tile has text and a content
    // description.
    val label = loadLabel(packageManager)
        ?.toString()
        ?.trim()
        ?.takeUnless { it.isBlank() }
        ?: packageName

    val launchIntent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        component = ComponentName(packageName, activityName)
        // Starting an activity from a non-Activity Context requires NEW_TASK. LocalContext is not
        // guaranteed to be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // If icon loading throws, the icon becomes null and the tile shows an empty 52dp image instead
    // of dropping the app.
    val icon = runCatching {
        loadIcon(packageManager)
    }.getOrNull()

    return InstalledApp(
        label = label,
        packageName = packageName,
        activityName = activityName,
        icon = icon,
        launchIntent = launchIntent
    )
}

@Composable
fun AppsScreen(
    apps: List<InstalledApp>,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val firstAppFocusRequester = remember { FocusRequester() }

    // Restoring focus is offered only when apps exist, because the requester is attached to tile 0
    // alone.
    RegisterGlobalFocusRestorer(
        key = "apps_first_item",
        focusRequester = firstAppFocusRequester,
        enabled = apps.isNotEmpty()
    )

    // Keyed on the list, so every reload moves focus back to the first tile. With an empty list
    // nothing holds the requester, so no request is made.
    LaunchedEffect(apps) {
        if (apps.isNotEmpty()) {
            // The grid composes its tiles when it is measured: until the first tile is there, the
            // request is tried again at the next frame.
            while (runCatching { firstAppFocusRequester.requestFocus() }.isFailure) withFrameNanos { }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.apps_screen_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall
        )

        if (apps.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 18.dp)
                    .background(
                        color = IMNearBlack,
                        shape = RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.apps_screen_empty),
                    color = Color(0xFFB7BBC2),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 112.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 22.dp),
                contentPadding = PaddingValues(bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This key must stay identical to the distinctBy key in loadInstalledApps. Only
                // that dedupe keeps the keys unique.
                items(
                    count = apps.size,
                    key = { index ->
                        val app = apps[index]
                        "${app.packageName}/${app.activityName}"
                    }
                ) { index ->
                    val app = apps[index]

                    InstalledAppTile(
                        app = app,
                        requester = if (index == 0) firstAppFocusRequester else null,
                        onClick = {
                            runCatching {
                                // If the activity was removed or disabled after the list loaded,
                                // startActivity throws. That failure is swallowed, so the tap does
                                // nothing.
                                context.startActivity(app.launchIntent)
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun InstalledAppTile(
    app: InstalledApp,
    requester: FocusRequester?,
    onClick: () -> Unit
) {
    var globalFocused by remember { mutableStateOf(false) }
    val showFocusFrame = globalFocusFrameVisible(globalFocused)
    val interaction = remember { MutableInteractionSource() }

    // focusRequester comes before visibleFocusTarget so it binds to this tile's focus target.
    // Background and border precede padding so the frame encloses the padded content.
    Column(
        modifier = Modifier
            .widthIn(min = 96.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .background(
                color = if (showFocusFrame) IMNearBlack else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = if (showFocusFrame) 3.dp else 0.dp,
                color = if (showFocusFrame) IMRed else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { globalFocused = it }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            )
            .semantics(mergeDescendants = false) {
                contentDescription = app.label
            }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AndroidView(
            factory = { viewContext ->
                ImageView(viewContext).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // The ImageView cannot take focus or clicks, so D-pad focus and taps land on
                    // the Compose tile.
                    isFocusable = false
                    isClickable = false
                }
            },
            update = { imageView ->
                imageView.setImageDrawable(app.icon)
            },
            modifier = Modifier.size(52.dp)
        )

        Text(
            text = app.label,
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
