/*
 * Runs one file operation to a given destination on the IO dispatcher, then updates the focus
 * path, refresh token or error message in Compose state.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSingleFileOperation(
    request: FileOperationRequest,
    destination: File,
    context: Context,
    pendingReturnFocusPath: MutableState<String?>,
    fileMutationRefreshToken: MutableIntState,
    fileOpenError: MutableState<String?>
) {
    val success = withContext(Dispatchers.IO) {
        performFileOperation(
            request.sourceFile,
            destination,
            request.kind,
            false
        )
    }
    if (success) {
        // After a successful move, focus follows the file to its destination; for any other kind
        // it returns to the source.
        pendingReturnFocusPath.value =
            if (request.kind == FileOperationKind.MOVE) destination.absolutePath else request.sourceFile.absolutePath
        // The token is incremented only on success, so a failed operation leaves it unchanged.
        fileMutationRefreshToken.intValue += 1
    } else {
        fileOpenError.value = context.getString(R.string.file_manager_operation_failed)
    }
}
