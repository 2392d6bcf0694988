/*
 * Deletes one file on the IO dispatcher, then clears the pending delete request whatever the
 * outcome and either bumps the refresh counter or shows a localized failure message.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFileAction(
    context: Context,
    file: File,
    deleteFileRequest: MutableState<File?>,
    fileMutationRefreshToken: MutableIntState,
    fileOpenError: MutableState<String?>,
) {
    val deleted = withContext(Dispatchers.IO) {
        // An exception counts as a failure, the same as a false return.
        runCatching { file.delete() }.getOrDefault(false)
    }
    deleteFileRequest.value = null
    if (deleted) {
        fileMutationRefreshToken.intValue++
    } else {
        fileOpenError.value = context.getString(R.string.file_manager_delete_failed)
    }
}
