/*
 * Renames a file on the IO dispatcher through renameFile, then clears the rename request in every
 * case. On success it records the target's absolute path for focus and bumps the refresh counter.
 * Otherwise it shows a localized error message.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameFileAction(
    file: File,
    target: File,
    context: Context,
    renameFileRequest: MutableState<File?>,
    pendingReturnFocusPath: MutableState<String?>,
    fileMutationRefreshToken: MutableIntState,
    fileOpenError: MutableState<String?>,
) {
    val renamed = withContext(Dispatchers.IO) {
        renameFile(file, target)
    }
    renameFileRequest.value = null
    if (renamed) {
        pendingReturnFocusPath.value = target.absolutePath
        fileMutationRefreshToken.intValue++
    } else {
        fileOpenError.value = context.getString(R.string.file_manager_operation_failed)
    }
}
