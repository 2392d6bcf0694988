/*
 * Builds the Compose pieces of a file manager screen: chooser and source rows, action and view
 * buttons, grid cards with selection checkboxes, a selection bar and several dialogs, plus helpers
 * that open files in other apps and check storage access. Each focusable piece keeps its own
 * focused flag, updated through globalOnFocusChanged and passed to globalFocusFrameVisible, and
 * draws a 3dp red frame when that returns true or a thin grey one otherwise. The dialogs take a
 * FocusRequester and request focus in a LaunchedEffect, so a chosen button holds focus once the
 * dialog appears. Opening a file runs through openFileFromManager, which classifies the file,
 * builds a FileProvider URI and finds matching activities. Text-like files are passed back to the
 * caller, and TextFileOpenChooserDialog with launchTextFileWithActivity then finishes that path.
 */
package eu.dorretix.surveillancelauncher

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File
import java.util.Locale

/*
 * Part of the file manager screen: a clickable chooser row,
 * and the column that lists the available sources.
 */
@Composable
internal fun FileManagerChooserRow(
    text: String,
    onClick: () -> Unit,
) {
    // The flag only mirrors this row's own focus through globalOnFocusChanged below;
    // globalFocusFrameVisible turns it into the choice between the 3dp red border and the 1dp grey
    // one.
    var focused by remember { mutableStateOf(false) }
    val globalFocusFrameVisible = globalFocusFrameVisible(focused)
    // The remembered source is passed with indication = null, so a click draws no ripple and the
    // border is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // Background and border come before padding in the chain, so they span the full row while the
    // padding only insets the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, shape)
            .border(
                width = if (globalFocusFrameVisible) 3.dp else 1.dp,
                color = if (globalFocusFrameVisible) IMRed else Color(0xFF454545),
                shape = shape,
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Lists the sources under the title, and an empty list shows only the title. The row whose id
 * is selectedSourceId is drawn selected, and only the first source takes the focus requester.
 */
@Composable
internal fun FileManagerSourceColumn(
    sources: List<FileManagerSource>,
    selectedSourceId: String?,
    firstSourceRequester: FocusRequester,
    onSourceSelected: (FileManagerSource) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes first, so its size constraints apply to the dark background and
    // padding as well.
    Column(
        modifier = modifier
            .background(Color(0xFF101215))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.file_manager_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(14.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by source id, so ids must be unique within sources; LazyColumn
            // rejects a key that is used twice.
            items(sources, key = { it.id }) { source ->
                FileManagerSourceRow(
                    source = source,
                    selected = source.id == selectedSourceId,
                    modifier = if (source.id == sources.firstOrNull()?.id) {
                        Modifier.focusRequester(firstSourceRequester)
                    } else {
                        Modifier
                    },
                    onClick = { onSourceSelected(source) },
                )
            }
        }
    }
}

// In modul selectie comuta intrarea; altfel deschide directorul sau fisierul.
private fun handleFileManagerEntryClick(selectionMode: Boolean, onEntryToggled: (File) -> Unit, onDirectorySelected: (File) -> Unit, onFileSelected: (File) -> Unit, entry: FileManagerEntry) {
    // Selection mode is checked first, so while selecting, even a directory is toggled instead of
    // opened.
    if (selectionMode) {
        onEntryToggled(entry.file)
    } else if (entry.isDirectory) {
        onDirectorySelected(entry.file)
    } else {
        onFileSelected(entry.file)
    }
}

/**
 * Shows a centred message when the listing cannot be shown. If directoryUnavailable is true, only
 * the unavailable text appears. If it is false, the access-required text appears with a grant
 * button that calls onRequestStorageAccess.
 */
@Composable
internal fun FileManagerAccessState(
    directoryUnavailable: Boolean,
    onRequestStorageAccess: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = if (directoryUnavailable) {
                stringResource(R.string.file_manager_directory_unavailable)
            } else {
                stringResource(R.string.file_manager_storage_access_required)
            },
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyLarge
        )

        // The grant button appears only in the permission case, never when directoryUnavailable is
        // true.
        if (!directoryUnavailable) {
            Spacer(Modifier.height(14.dp))
            FileManagerActionButton(
                label = stringResource(R.string.file_manager_grant_access),
                onClick = onRequestStorageAccess
            )
        }
    }
}

@Composable
// Componenta reutilizabila pentru toate butoanele din File Manager.
// Scop: afisare consistenta a butoanelor de actiune, cu focus vizibil global.
internal fun FileManagerActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null
) {
    var focused by remember { mutableStateOf(false) }
    val globalFocusFrameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first, then the optional requester, both ahead of
    // visibleFocusTarget and clickable. A sizing modifier such as fillMaxWidth then covers the
    // whole framed button, and callers like FileActionDialog can focus this button directly.
    val focusedModifier = modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)

    // The frame is 3dp red while globalFocusFrameVisible is true and 1dp grey otherwise; padding
    // is applied last, so the frame surrounds the label with room to spare.
    val buttonModifier = focusedModifier
        .background(IMNearBlack, shape)
        .border(
            width = if (globalFocusFrameVisible) 3.dp else 1.dp,
            color = if (globalFocusFrameVisible) IMRed else Color(0xFF505050),
            shape = shape
        )
        .visibleFocusTarget()
        .globalOnFocusChanged { focused = it }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
        .padding(horizontal = 18.dp, vertical = 11.dp)

    Box(modifier = buttonModifier) {
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

// Focusable icon button whose icon is a grid or a list depending on the view mode.
@Composable
internal fun FileManagerViewButton(
    mode: FileManagerViewMode,
    active: Boolean,
    label: String,
    onClick: () -> Unit
) {

    // Focus target
    var focused by remember { mutableStateOf(false) }
    // As in the other buttons here, the local focused flag is turned into the decision to show the
    // red frame.
    val showFocus = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }

    val shape = RoundedCornerShape(9.dp)

    // The border picks among three widths. A focused button gets 3dp red; an active, unfocused one
    // gets 1dp grey on the dark fill; an inactive, unfocused one gets 0dp on a transparent fill
    // and looks like a bare icon. The semantics label gives this icon-only button an accessible
    // name, since it has no Text child.
    val finalModifier = Modifier
        .size(42.dp)
        .background(
            color = if (active) IMNearBlack else Color.Transparent,
            shape = shape
        )
        .border(
            width = if (showFocus) 3.dp else if (active) 1.dp else 0.dp,
            color = if (showFocus) IMRed else Color(0xFF505050),
            shape = shape
        )
        .visibleFocusTarget()
        .globalOnFocusChanged { focused = it }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
        .semantics { contentDescription = label }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {

        // The 22dp canvas is centred inside the 42dp box, leaving a 10dp margin on each side.
        Canvas(modifier = Modifier.size(22.dp)) {

            if (mode == FileManagerViewMode.GRID) {
                // 2x2 squares separated by a gap of 13% of the icon size
                val gap = size.minDimension * 0.13f
                // The two cells and one gap fill the smaller side exactly. On a 100px canvas, gap
                // = 13 and cell = 43.5, so the squares start at 0 and 56.5 and the second one ends
                // at 100.
                val cell = (size.minDimension - gap) / 2f

                // r selects the row and c the column; each step moves by cell + gap, giving four
                // squares in a 2x2 pattern.
                repeat(2) { r ->
                    repeat(2) { c ->
                        drawRect(
                            color = Color.White,
                            topLeft = Offset(c * (cell + gap), r * (cell + gap)),
                            size = Size(cell, cell)
                        )
                    }
                }
            } else {
                // Lines are drawn at (i + 1) fifths of the height for i = 0, 1, 2. On a 100px
                // canvas they sit at y = 20, 40 and 60, each spanning the full width.
                val lineSpacing = size.height / 5f

                repeat(3) { i ->
                    val y = lineSpacing * (i + 1)
                    drawLine(
                        color = Color.White,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }
}

/*
 * Grid card for a single file manager entry, with an optional selection
 * checkbox in its top-start corner.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileManagerGridEntry(
    entry: FileManagerEntry,
    modifier: Modifier = Modifier,
    showSelection: Boolean = false,
    checked: Boolean = false,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    onFocusGained: () -> Unit = {},
) {
    // This flag also feeds the onFocusGained callback below, alongside the frame decision.
    var focused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(focused)
    val source = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)

    // Only the height is fixed at 118dp; the width comes from the caller's modifier, for example a
    // grid cell.
    Box(
        modifier = modifier
            .height(118.dp)
            .background(IMNearBlack, shape)
            .border(if (frameVisible) 3.dp else 1.dp, if (frameVisible) IMRed else Color(0xFF353535), shape)
            .visibleFocusTarget()
            .globalOnFocusChanged {
                // The focus callback receives both gains and losses, but onFocusGained fires only
                // when the card becomes focused.
                focused = it
                if (it) onFocusGained()
            }
            .fileManagerLongOkPress(onLongPress)
            .combinedClickable(
                interactionSource = source,
                indication = null,
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The large icon is chosen from the file and its directory flag; the name below falls
            // back to the absolute path when the name is blank, as for a root path, and its alpha
            // comes from hiddenEntryAlpha.
            FileManagerLargeIcon(fileManagerVisual(entry.file, entry.isDirectory))
            Spacer(Modifier.height(8.dp))
            Text(
                entry.file.name.ifBlank { entry.file.absolutePath },
                modifier = Modifier.alpha(hiddenEntryAlpha(entry.file)),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Box stacks its children, so the checkbox is drawn over the top-start corner of the
        // centred icon and name.
        if (showSelection) {
            FileManagerSelectionCheckbox(
                checked = checked,
                modifier = Modifier.align(Alignment.TopStart),
            )
        }
    }
}

// Fires onLongPress once while the OK / center key is held down and repeating.
internal fun Modifier.fileManagerLongOkPress(onLongPress: () -> Unit): Modifier = composed {
    // Because of composed, every element using this modifier gets its own remembered flag, so two
    // cards never share long-press state.
    var longPressFired by remember { mutableStateOf(false) }
    // The handler is rebuilt only when onLongPress changes; the flag lives outside the lambda, so
    // it survives that rebuild.
    val handler = remember(onLongPress) {
        { event: KeyEvent ->
            val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            when {
                !isOk -> false
                // The first KeyDown of a press has repeatCount 0 and falls to else unconsumed, so
                // a short press still reaches the clickable. Holding the key gives, for example,
                // down(0) passed on, down(1) fires onLongPress once, down(2) and later are
                // consumed silently, and up is consumed and resets the flag.
                event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount > 0 -> {
                    if (!longPressFired) {
                        longPressFired = true
                        onLongPress()
                    }
                    true
                }
                // Consuming this KeyUp keeps the release of a long press from also being handled
                // as a click further down the chain. A KeyUp without a prior long press returns
                // false and passes through.
                event.type == KeyEventType.KeyUp && longPressFired -> {
                    longPressFired = false
                    true
                }
                else -> false
            }
        }
    }
    // A preview handler runs before the ordinary key handlers of this element, such as the
    // clickable's.
    onPreviewKeyEvent(handler)
}

@Composable
internal fun FileManagerSelectionCheckbox(
    checked: Boolean,
    modifier: Modifier = Modifier,
) {
    // The box is filled red with a red border when checked; when unchecked it is black with a
    // light grey border.
    val shape = RoundedCornerShape(5.dp)
    Box(
        modifier = modifier
            .size(24.dp)
            .background(if (checked) IMRed else IMBlack, shape)
            .border(2.dp, if (checked) IMRed else Color(0xFFB7BBC2), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // The checkmark is drawn only when checked. The path is given in fractions of the 14dp
            // canvas; on a 100px canvas it runs from (8, 55) down to (38, 85), then up to (92,
            // 15), a short stroke followed by a long one.
            Canvas(Modifier.size(14.dp)) {
                val path = Path().apply {
                    moveTo(size.width * 0.08f, size.height * 0.55f)
                    lineTo(size.width * 0.38f, size.height * 0.85f)
                    lineTo(size.width * 0.92f, size.height * 0.15f)
                }
                // Stroke style draws only the outline of the open path; the default fill style
                // would instead fill the triangle the three points enclose.
                drawPath(path, Color.White, style = Stroke(2.5.dp.toPx()))
            }
        }
    }
}

@Composable
internal fun FileManagerSelectionBar(
    selectedCount: Int,
    onFocusChanged: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onExit: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // With zero selected, delete, copy and move are disabled and only the count and the exit
    // button stay active.
    val hasSelection = selectedCount > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, shape)
            .border(1.dp, Color(0xFF505050), shape)
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f lets the count take all remaining width and pushes the buttons to the end; a
        // long count text is ellipsized on one line.
        Text(
            text = stringResource(R.string.file_manager_selection_count, selectedCount),
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.DELETE,
            text = stringResource(R.string.file_manager_action_delete),
            description = stringResource(R.string.file_manager_selection_delete),
            enabled = hasSelection,
            onClick = onDelete,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.COPY,
            text = stringResource(R.string.file_manager_action_copy),
            description = stringResource(R.string.file_manager_selection_copy),
            enabled = hasSelection,
            onClick = onCopy,
        )
        FileManagerSelectionBarButton(
            icon = FileManagerSelectionIcon.MOVE,
            text = stringResource(R.string.file_manager_action_move),
            description = stringResource(R.string.file_manager_selection_move),
            enabled = hasSelection,
            onClick = onMove,
        )
        // The exit button has no icon and uses the same string for its text and its description.
        FileManagerSelectionBarButton(
            icon = null,
            text = stringResource(R.string.file_manager_selection_exit),
            description = stringResource(R.string.file_manager_selection_exit),
            enabled = true,
            onClick = onExit,
        )
    }
}

@Composable
private fun FileManagerSelectionBarButton(
    icon: FileManagerSelectionIcon?,
    text: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val frameVisible = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // A disabled button is drawn at 40% alpha, passes false to visibleFocusTarget and to
    // clickable, so onClick cannot run.
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.40f)
            .background(IMBlack, shape)
            .border(
                width = if (frameVisible) 3.dp else 1.dp,
                color = if (frameVisible) IMRed else Color(0xFF505050),
                shape = shape,
            )
            .visibleFocusTarget(enabled)
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // mergeDescendants = false keeps this description on the Row itself instead of
                // folding in the child Text's semantics.
                contentDescription = description
            }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is drawn only when one is given, with a 6dp gap before the text.
        if (icon != null) {
            FileManagerSelectionIconCanvas(icon)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            softWrap = false,
        )
    }
}

// Opens a file with a matching app through a FileProvider URI; text-like files are
// handed to the caller together with the apps that can show them.
internal fun openFileFromManager(
    context: Context,
    file: File,
    onNoHandler: () -> Unit,
    onOpenTextChoice: (List<ResolveInfo>) -> Unit,
    onInstallPermissionRequired: () -> Unit,
) {
    // A missing, directory or unreadable file ends at onNoHandler before any intent is built.
    if (!file.exists() || file.isDirectory || !file.canRead()) {
        onNoHandler()
        return
    }

    // Text-like files are always sent as text/plain, whatever MimeTypeMap would report for their
    // extension.
    val isTextLike = isTextLikeFile(file)
    val mimeType = if (isTextLike) "text/plain" else resolveMimeType(file)
    // An APK is recognised by its MIME type or by its extension, compared without case, so
    // "Tool.APK" also counts.
    val isApk = mimeType == "application/vnd.android.package-archive" || file.extension.equals("apk", ignoreCase = true)
    // When canInstallUnknownApps returns false for an APK, the caller is asked for that permission
    // and nothing is launched.
    if (isApk && !canInstallUnknownApps(context)) {
        onInstallPermissionRequired()
        return
    }

    val uri = try {
        // The authority is the package name plus ".fileprovider". FileProvider throws when the
        // file lies outside the provider's configured paths. For text-like files that failure
        // still reports an empty app list, so the caller can offer its in-app option.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        if (isTextLike) {
            onOpenTextChoice(emptyList())
        } else {
            onNoHandler()
        }
        return
    }

    // The read-grant flag lets the receiving activity read the content URI.
    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val resolveInfos = try {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as an
        // implicit startActivity does; a failed query is treated as no handlers.
        context.packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
    } catch (e: Exception) {
        emptyList()
    }

    // For text-like files nothing is launched here; the caller gets the app list, which may be
    // empty.
    if (isTextLike) {
        onOpenTextChoice(resolveInfos)
        return
    }

    // Read access is granted to every candidate package one by one; runCatching keeps one failed
    // grant from stopping the rest.
    resolveInfos.forEach { resolveInfo ->
        runCatching {
            context.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    // With exactly one handler, it is started directly through an explicit component and the
    // chooser is skipped.
    if (resolveInfos.size == 1) {
        val target = resolveInfos.first().activityInfo
        val directIntent = Intent(viewIntent).apply {
            component = ComponentName(target.packageName, target.name)
        }
        try {
            context.startActivity(directIntent)
        } catch (e: Exception) {
            onNoHandler()
        }
        return
    }

    // Zero or several handlers go through the system chooser with a localized title; a failed
    // start falls back to onNoHandler.
    try {
        val chooser = Intent.createChooser(
            viewIntent,
            context.getString(R.string.file_manager_choose_app),
        )
        context.startActivity(chooser)
    } catch (e: Exception) {
        onNoHandler()
    }
}

@Composable
internal fun FileActionDialog(
    file: File,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    val firstFocusRequester = remember { FocusRequester() }
    // Focus the first action whenever the dialog is shown for a file.
    LaunchedEffect(file.absolutePath) {
        firstFocusRequester.requestFocus()
    }
    // Both dialog button slots are empty; all five actions sit as full-width buttons in the text
    // slot, and only Open carries the requester.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {},
        title = {
            Text(
                text = file.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FileManagerActionButton(
                    stringResource(R.string.file_manager_action_open),
                    onOpen,
                    Modifier.fillMaxWidth(),
                    firstFocusRequester,
                )
                FileManagerActionButton(
                    stringResource(R.string.file_manager_action_rename),
                    onRename,
                    Modifier.fillMaxWidth(),
                )
                FileManagerActionButton(
                    stringResource(R.string.file_manager_action_move),
                    onMove,
                    Modifier.fillMaxWidth(),
                )
                FileManagerActionButton(
                    stringResource(R.string.file_manager_action_copy),
                    onCopy,
                    Modifier.fillMaxWidth(),
                )
                FileManagerActionButton(
                    stringResource(R.string.file_manager_action_delete),
                    onDelete,
                    Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

// Dialog that lets the user pick a destination folder for a copy or move,
// listing the readable folders under the target.
@Composable
internal fun FileDestinationDialog(
    kind: FileOperationKind,
    target: File,
    storageRoot: File?,
    onDismiss: () -> Unit,
    onDirectoryChanged: (File) -> Unit,
    onConfirm: () -> Unit,
) {
    val directories =
        remember(target.absolutePath) {
            runCatching {
                target.listFiles()
                    ?.filter { it.isDirectory && it.canRead() }
                    ?.sortedBy { it.name.lowercase(Locale.ROOT) }
                    ?: emptyList()
            }.getOrDefault(emptyList())
        }
    val firstFocus = remember { FocusRequester() }
    // Keyed on the path, so every move to another folder requests focus again, either on the
    // parent button or on the first folder.
    LaunchedEffect(target.absolutePath) {
        firstFocus.requestFocus()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(
                stringResource(
                    if (kind == FileOperationKind.COPY) {
                        R.string.file_manager_copy_here
                    } else {
                        R.string.file_manager_move_here
                    },
                ),
                onConfirm,
            )
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
            )
        },
        title = {
            Text(
                stringResource(
                    if (kind == FileOperationKind.COPY) {
                        R.string.file_manager_copy_destination_title
                    } else {
                        R.string.file_manager_move_destination_title
                    },
                ),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current target's full path is shown above the list, cut to two lines with an
                // ellipsis.
                Text(target.absolutePath, color = Color.LightGray, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Going up is allowed when a parent exists and either no storageRoot is given or
                // the parent's path starts with the root's path. With root /storage/emulated/0 and
                // target /storage/emulated/0/DCIM, the parent is the root and passes; at the root
                // itself the parent /storage/emulated fails the test.
                val canGoUp = target.parentFile != null && (storageRoot == null || target.parentFile!!.absolutePath.startsWith(storageRoot.absolutePath))
                if (canGoUp) {
                    FileManagerActionButton(
                        stringResource(R.string.file_manager_destination_parent),
                        { onDirectoryChanged(target.parentFile!!) },
                        Modifier.fillMaxWidth(),
                        firstFocus,
                    )
                }
                // The fixed 240dp height makes longer folder lists scroll inside the dialog.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Folders are keyed by absolute path; the first folder takes firstFocus only
                    // when no parent button is shown to hold it.
                    items(directories, key = { it.absolutePath }) { directory ->
                        FileManagerActionButton(
                            directory.name,
                            { onDirectoryChanged(directory) },
                            Modifier.fillMaxWidth(),
                            if (!canGoUp && directory == directories.first()) firstFocus else null,
                        )
                    }
                }
            }
        },
    )
}

@Composable
internal fun FolderDeleteDialog(
    folder: File,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelFocusRequester = remember { FocusRequester() }
    // Start with focus on the cancel button.
    LaunchedEffect(folder.absolutePath) {
        cancelFocusRequester.requestFocus()
    }
    // Focus starts on cancel, so an immediate OK press dismisses the dialog instead of deleting
    // the folder.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(stringResource(R.string.file_manager_delete_now), onConfirm)
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = { Text(stringResource(R.string.file_manager_folder_delete_title)) },
        text = {
            Text(stringResource(R.string.file_manager_folder_delete_message, folder.name))
        },
    )
}

@Composable
internal fun BatchDeleteDialog(
    count: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelFocusRequester = remember { FocusRequester() }
    // Start with focus on the cancel button.
    LaunchedEffect(Unit) {
        cancelFocusRequester.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FileManagerActionButton(stringResource(R.string.file_manager_action_delete), onConfirm)
        },
        dismissButton = {
            FileManagerActionButton(
                stringResource(R.string.action_cancel),
                onDismiss,
                focusRequester = cancelFocusRequester,
            )
        },
        title = { Text(stringResource(R.string.file_manager_selection_delete_title)) },
        text = {
            Text(stringResource(R.string.file_manager_selection_delete_message, count))
        },
    )
}

@Composable
internal fun TextFileOpenChooserDialog(
    request: TextOpenChoiceRequest,
    onOpenInternal: () -> Unit,
    onOpenExternal: (ResolveInfo) -> Unit,
    onDismiss: () -> Unit
) {
    // The package manager is read from the current context and used only to load the app labels
    // below.
    val packageManager = LocalContext.current.packageManager
    val internalFocusRequester = remember { FocusRequester() }
    // Focus the in-app option whenever a different file is offered.
    LaunchedEffect(request.file.absolutePath) {
        internalFocusRequester.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {},
        title = { Text(stringResource(R.string.file_manager_text_open_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FileManagerActionButton(
                    stringResource(R.string.file_manager_open_internal_text_editor),
                    onOpenInternal,
                    Modifier.fillMaxWidth(),
                    internalFocusRequester
                )
                // One button per offered activity, in the order of request.externalApps; with an
                // empty list only the in-app option remains.
                request.externalApps.forEach { activity ->
                    // Fall back to the package name when the app has no usable label.
                    val appLabel = activity.loadLabel(packageManager)?.toString().orEmpty().ifBlank {
                        activity.activityInfo.packageName
                    }
                    FileManagerActionButton(
                        appLabel,
                        { onOpenExternal(activity) },
                        Modifier.fillMaxWidth()
                    )
                }
            }
        }
    )
}

/**
 * Returns true only if building the URI, granting read access and starting the explicit activity
 * all succeed; any exception along the way gives false.
 */
internal fun launchTextFileWithActivity(context: Context, file: java.io.File, activity: ResolveInfo): Boolean {
    return runCatching {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.grantUriPermission(
            activity.activityInfo.packageName,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/plain")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The component is set explicitly, so the chosen activity opens the file as text/plain
            // without a chooser.
            component = ComponentName(activity.activityInfo.packageName, activity.activityInfo.name)
        }
        context.startActivity(viewIntent)
    }.isSuccess
}

internal fun isTextLikeFile(file: java.io.File): Boolean {
    // The extension is taken after the last dot and lowercased, so "Notes.TXT" matches as "txt",
    // "archive.tar.gz" checks only "gz", and a name without a dot gives an empty extension and
    // false.
    val extension = file.extension.lowercase(Locale.ROOT)
    return extension in setOf(
        "txt",
        "json",
        "log",
        "xml",
        "csv",
        "md",
        "markdown",
        "html",
        "htm",
        "css",
        "js",
        "ts",
        "kt",
        "kts",
        "java",
        "properties",
        "ini",
        "conf",
        "cfg",
        "yaml",
        "yml",
        "toml",
        "sql",
        "sh",
        "bat",
        "cmd",
        "ps1",
        "gradle",
        "pro",
        "env"
    )
}

internal fun resolveMimeType(file: java.io.File): String {
    val extension = file.extension.lowercase(Locale.ROOT)
    if (extension.isNotBlank()) {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { return it }
    }
    return when (extension) {
        "apk" -> "application/vnd.android.package-archive"
        else -> "*/*"
    }
}

internal fun hasBroadStorageReadAccess(context: Context): Boolean {
    // On Android 11 (R) and later this checks all-files access through isExternalStorageManager;
    // on older versions it checks the READ_EXTERNAL_STORAGE runtime grant.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
