/*
 * Repeats a file operation onto its destination with the overwrite flag set, doing the file work
 * on the IO dispatcher, then reports the result through Compose state.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runOverwriteFileOperation(
    request: FileOverwriteRequest,
    context: Context,
    pendingReturnFocusPath: MutableState<String?>,
    fileMutationRefreshToken: MutableIntState,
    fileOpenError: MutableState<String?>
) {
    val success = withContext(Dispatchers.IO) {
        performFileOperation(
            request.operation.sourceFile,
            request.destinationFile,
            request.operation.kind,
            true
        )
    }
    if (success) {
        // After a move, focus goes to the destination path; for any other kind it stays on the
        // source file.
        pendingReturnFocusPath.value = if (request.operation.kind == FileOperationKind.MOVE) {
            request.destinationFile.absolutePath
        } else {
            request.operation.sourceFile.absolutePath
        }
        fileMutationRefreshToken.intValue += 1
    } else {
        // On failure only a localized error message is set, and focus and the token stay
        // unchanged.
        fileOpenError.value = context.getString(R.string.file_manager_operation_failed)
    }
}
