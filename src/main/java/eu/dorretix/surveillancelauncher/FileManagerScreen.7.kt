package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import java.io.File

@Composable
internal fun FileManagerLargeIcon(visual: FileManagerEntryVisual) {
    Canvas(modifier = Modifier.size(38.dp)) {
        when (visual) {
            FileManagerEntryVisual.FOLDER -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 11.dp.toPx()),
                    size = Size(32.dp.toPx(), 22.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                // The tab spans y 6–16 and overlaps the body starting at y 11, so the two shapes
                // join into one folder outline.
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(5.dp.toPx(), 6.dp.toPx()),
                    size = Size(14.dp.toPx(), 10.dp.toPx()),
                    cornerRadius = CornerRadius(2.dp.toPx())
                )
            }

            FileManagerEntryVisual.IMAGE -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 6.dp.toPx()),
                    size = Size(32.dp.toPx(), 26.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                // The sun and mountain are filled near-black over the white frame so they read as
                // cut-outs.
                drawCircle(IMNearBlack, radius = 3.dp.toPx(), center = Offset(27.dp.toPx(), 13.dp.toPx()))
                val mountain = Path().apply {
                    moveTo(7.dp.toPx(), 27.dp.toPx())
                    lineTo(15.dp.toPx(), 17.dp.toPx())
                    lineTo(20.dp.toPx(), 22.dp.toPx())
                    lineTo(24.dp.toPx(), 18.dp.toPx())
                    lineTo(32.dp.toPx(), 27.dp.toPx())
                    close()
                }
                drawPath(mountain, IMNearBlack)
            }

            FileManagerEntryVisual.VIDEO -> {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(3.dp.toPx(), 8.dp.toPx()),
                    size = Size(32.dp.toPx(), 23.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
                val play = Path().apply {
                    moveTo(15.dp.toPx(), 14.dp.toPx())
                    lineTo(15.dp.toPx(), 25.dp.toPx())
                    // 19.5 is midway between 14 and 25, so the tip sits level with the triangle's
                    // vertical centre.
                    lineTo(25.dp.toPx(), 19.5.dp.toPx())
                    close()
                }
                drawPath(play, IMNearBlack)
            }

            FileManagerEntryVisual.FILE -> {
                val page = Path().apply {
                    moveTo(9.dp.toPx(), 3.dp.toPx())
                    lineTo(25.dp.toPx(), 3.dp.toPx())
                    lineTo(32.dp.toPx(), 10.dp.toPx())
                    lineTo(32.dp.toPx(), 35.dp.toPx())
                    lineTo(9.dp.toPx(), 35.dp.toPx())
                    close()
                }
                // The page is stroked, not filled, unlike the other icons.
                drawPath(page, Color.White, style = Stroke(width = 2.2.dp.toPx()))
            }
        }
    }
}

internal fun fileManagerVisual(file: File, isDirectory: Boolean): FileManagerEntryVisual {
    if (isDirectory) return FileManagerEntryVisual.FOLDER
    val mimeType = resolveMimeType(file)
    return when {
        mimeType.startsWith("image/") -> FileManagerEntryVisual.IMAGE
        mimeType.startsWith("video/") -> FileManagerEntryVisual.VIDEO
        else -> FileManagerEntryVisual.FILE
    }
}

/**
 * Entries hidden either by the filesystem or by a leading dot are drawn at 80% opacity.
 */
internal fun hiddenEntryAlpha(file: File): Float =
    if (file.isHidden || file.name.startsWith(".")) 0.80f else 1f

/**
 * Sources are listed in a fixed order: the three quick folders, then primary storage, then each
 * non-primary volume. A volume without a UUID is keyed by its index among non-primary volumes, so
 * the fallback title numbers them from 1. Below API 30 a volume's directory is null.
 */
internal fun loadFileManagerSources(context: Context): List<FileManagerSource> {
    val sources = mutableListOf<FileManagerSource>()

    val primaryStorage = Environment.getExternalStorageDirectory()
    sources += FileManagerSource(
        id = "quick_downloads",
        kind = FileManagerSourceKind.QUICK_DOWNLOADS,
        label = context.getString(R.string.file_manager_downloads),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    )
    sources += FileManagerSource(
        id = "quick_pictures",
        kind = FileManagerSourceKind.QUICK_PICTURES,
        label = context.getString(R.string.file_manager_pictures),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    )
    sources += FileManagerSource(
        id = "quick_videos",
        kind = FileManagerSourceKind.QUICK_VIDEOS,
        label = context.getString(R.string.file_manager_videos),
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
    )
    sources += FileManagerSource(
        id = "storage_primary",
        kind = FileManagerSourceKind.STORAGE,
        label = context.getString(R.string.file_manager_internal_storage),
        directory = primaryStorage
    )

    (context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager)
        ?.storageVolumes
        ?.filterNot { it.isPrimary }
        ?.forEachIndexed { index, volume ->
            sources += FileManagerSource(
                id = "storage_${volume.uuid ?: index}",
                kind = FileManagerSourceKind.STORAGE,
                label = runCatching { volume.getDescription(context) }
                    .getOrElse { context.getString(R.string.file_manager_external_storage_format, index + 1) },
                directory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory else null
            )
        }

    return sources
}

internal fun findExternalMediaApps(context: Context, file: File): List<ExternalMediaApp> {
    // getUriForFile throws when the file lies outside the provider's configured paths, and the
    // authority must match the provider declared for this package. Either failure yields an empty
    // list rather than an error.
    val uri = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }.getOrNull() ?: return emptyList()

    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, resolveMimeType(file))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // Duplicates are dropped by package/activity pair, and the list is sorted by lowercased label.
    // A blank or null label falls back to the package name.
    return runCatching {
        context.packageManager
            .queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { resolveInfo ->
                val activityInfo = resolveInfo.activityInfo ?: return@mapNotNull null
                // This app's own activities are left out, so only other apps are offered.
                if (activityInfo.packageName == context.packageName) return@mapNotNull null
                ExternalMediaApp(
                    packageName = activityInfo.packageName,
                    activityName = activityInfo.name,
                    label = resolveInfo.loadLabel(context.packageManager)
                        ?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: activityInfo.packageName
                )
            }
            .distinctBy { "${it.packageName}/${it.activityName}" }
            .sortedBy { it.label.lowercase() }
    }.getOrDefault(emptyList())
}

internal fun openMediaWithExternalApp(
    context: Context,
    file: File,
    app: ExternalMediaApp
): Boolean {
    val uri = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }.getOrNull() ?: return false

    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, resolveMimeType(file))
        component = ComponentName(app.packageName, app.activityName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    return runCatching {
        // The read grant goes to the named package as well as being set as an intent flag. Any
        // exception here or from startActivity, such as a missing activity, returns false.
        context.grantUriPermission(app.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(viewIntent)
        true
    }.getOrDefault(false)
}

/**
 * Before API 26 there is no per-app install-from-unknown-sources check, so this reports true
 * there.
 */
internal fun canInstallUnknownApps(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
    } else {
        true
    }
