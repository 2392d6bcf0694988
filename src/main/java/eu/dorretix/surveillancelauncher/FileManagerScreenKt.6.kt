package eu.dorretix.surveillancelauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

// Opens a file with a matching app through a FileProvider URI; text-like files are
// handed to the caller together with the apps that can show them.
internal fun openFileFromManager(
    context: Context,
    file: File,
    onNoHandler: () -> Unit,
    onOpenTextChoice: (List<ResolveInfo>) -> Unit,
    onInstallPermissionRequired: () -> Unit,
) {
    // Missing files, directories and unreadable files are reported as having no handler before any
    // URI is built.
    if (!file.exists() || file.isDirectory || !file.canRead()) {
        onNoHandler()
        return
    }

    val isTextLike = isTextLikeFile(file)
    // Text-like files are always sent as text/plain, whatever their extension, so plain-text
    // viewers match.
    val mimeType = if (isTextLike) "text/plain" else resolveMimeType(file)
    val isApk = mimeType == "application/vnd.android.package-archive" || file.extension.equals("apk", ignoreCase = true)
    // The APK check runs before any URI or intent, so without install permission the caller is
    // asked for it instead of launching anything.
    if (isApk && !canInstallUnknownApps(context)) {
        onInstallPermissionRequired()
        return
    }

    val uri = try {
        // The authority must match the provider declared for this package; getUriForFile throws
        // when the file lies outside its configured paths. Text-like files still reach the
        // caller's choice, with an empty app list.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        if (isTextLike) {
            onOpenTextChoice(emptyList())
        } else {
            onNoHandler()
        }
        return
    }

    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val resolveInfos = try {
        context.packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
    } catch (e: Exception) {
        // A failed query counts as no matching apps.
        emptyList()
    }

    // Text-like files get no URI grants here; the caller chooses from the matches.
    if (isTextLike) {
        onOpenTextChoice(resolveInfos)
        return
    }

    // Each candidate package gets read access; runCatching keeps one failed grant from stopping
    // the rest.
    resolveInfos.forEach { resolveInfo ->
        runCatching {
            context.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    // With exactly one match the app is started by component, skipping the chooser.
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

    // Any launch failure, including when no app matches, ends in onNoHandler.
    try {
        val chooser = Intent.createChooser(
            viewIntent,
            context.getString(R.string.file_manager_choose_app),
        )
        if (resolveInfos.isNotEmpty()) {
            context.startActivity(chooser)
        } else {
            context.startActivity(chooser)
        }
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
    // remember keeps one requester across recompositions so the effect targets the rendered
    // button.
    val firstFocusRequester = remember { FocusRequester() }
    // Focus the first action whenever the dialog is shown for a file.
    LaunchedEffect(file.absolutePath) {
        firstFocusRequester.requestFocus()
    }
    // Both button slots are empty; every action is in the body, and closing goes through
    // onDismissRequest.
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
