/*
 * Shows a full-screen editor for the single text file at the given path. When the screen first
 * appears, or when the path changes, the file is read as UTF-8 off the main thread and its
 * contents go into Compose state. The text field edits that state, and Save writes it back as
 * UTF-8. A failed read or write sets an error message that an overlay shows until its onExpired
 * callback clears it. Back calls onBack right away, whether or not there are unsaved edits.
 */
package eu.dorretix.surveillancelauncher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun InternalTextEditorScreen(
    filePath: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Keying on filePath rebuilds the file and every state below when the path changes, so a new
    // path starts with empty text and loading set to true.
    val file = remember(filePath) { File(filePath) }
    var text by remember(filePath) { mutableStateOf("") }

    var originalText by remember(filePath) { mutableStateOf("") }

    var loading by remember(filePath) { mutableStateOf(true) }
    var loadFailed by remember(filePath) { mutableStateOf(false) }
    var errorMessage by remember(filePath) { mutableStateOf<String?>(null) }

    // Runs on first composition, then again whenever filePath changes, cancelling any read still
    // in progress.
    LaunchedEffect(filePath) {
        loading = true
        errorMessage = null

        // readText runs on the IO dispatcher, and runCatching turns any read exception into a
        // failed Result, so the coroutine never throws into the screen.
        val result = withContext(Dispatchers.IO) {
            runCatching { file.readText(Charsets.UTF_8) }
        }

        result
            .onSuccess {
                text = it
                originalText = it
            }
            .onFailure {
                // The exception itself is dropped; the user sees only this localized string.
                errorMessage = context.getString(R.string.file_manager_cannot_open_file)
                loadFailed = true
            }

        // Cleared after both outcomes, so the column then shows either the editor or, after a
        // failure, only the title.
        loading = false
    }

    // Leaves at once; any edits not yet saved are discarded.
    BackHandler {
        onBack()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = file.name,
            modifier = Modifier.padding(bottom = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )

        if (loading) {
            Text(
                text = stringResource(R.string.internal_text_editor_loading),
                color = Color.White
            )
            // Until the read finishes, text still holds its empty initial value, so no field or
            // Save button is composed and that empty string can't be written over the file.
            return@Column
        }
        // Nor after a failed read: the file's content is unknown, and Back leaves.
        if (loadFailed) return@Column

        // weight(1f) gives the field the column's leftover height, which keeps the Save row at the
        // bottom.
        OutlinedTextField(
            value = text,
            onValueChange = { newValue ->
                text = newValue
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color.White),
            label = { Text(text = stringResource(R.string.internal_text_editor_content), color = Color.White) }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // writeText replaces the whole file with the field's content and runs inside the click
            // handler itself; on failure the text stays in the field, so Save can be pressed
            // again.
            Button(
                onClick = {
                    val result = runCatching { file.writeText(text, Charsets.UTF_8) }
                    if (result.isSuccess) {
                        originalText = text
                    } else {
                        errorMessage = context.getString(R.string.internal_text_editor_save_failed)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = stringResource(R.string.internal_text_editor_save),
                    color = Color.White
                )
            }
        }
    }

    // Composed after the column so it lies over the editor; onExpired sets the message to null,
    // which removes the overlay.
    errorMessage?.let { msg ->
        ServerErrorOverlay(
            message = msg,
            onExpired = { errorMessage = null },
            source = "InternalTextEditor",
            reason = "text_file_error"
        )
    }
}
