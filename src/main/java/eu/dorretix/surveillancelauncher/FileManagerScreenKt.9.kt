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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

@Composable
internal fun TextFileOpenChooserDialog(
    request: TextOpenChoiceRequest,
    onOpenInternal: () -> Unit,
    onOpenExternal: (ResolveInfo) -> Unit,
    onDismiss: () -> Unit
) {
    val packageManager = LocalContext.current.packageManager
    // remember keeps one requester across recompositions, so the focus effect targets the button
    // it is attached to.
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

internal fun launchTextFileWithActivity(context: Context, file: java.io.File, activity: ResolveInfo): Boolean {
    return runCatching {
        // The authority must match the FileProvider declared in the manifest. A file outside its
        // configured paths makes getUriForFile throw, and runCatching turns that into false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // Grants read access directly to the resolved package, in addition to the flag on the
        // intent below.
        context.grantUriPermission(
            activity.activityInfo.packageName,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/plain")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The explicit component opens the app the user picked instead of showing a system
            // chooser.
            component = ComponentName(activity.activityInfo.packageName, activity.activityInfo.name)
        }
        // Any exception from launching, such as a missing activity, is reported as false rather
        // than thrown.
        context.startActivity(viewIntent)
    }.isSuccess
}

internal fun isTextLikeFile(file: java.io.File): Boolean {
    // Lowercasing with Locale.ROOT lets "NOTES.TXT" match. A file with no dot has an empty
    // extension and returns false.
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
    // From R onward, only all-files access counts. Earlier versions check READ_EXTERNAL_STORAGE.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
