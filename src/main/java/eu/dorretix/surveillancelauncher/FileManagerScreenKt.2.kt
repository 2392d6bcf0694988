package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import java.io.File

// In modul selectie comuta intrarea; altfel deschide directorul sau fisierul.
private fun handleFileManagerEntryClick(selectionMode: Boolean, onEntryToggled: (File) -> Unit, onDirectorySelected: (File) -> Unit, onFileSelected: (File) -> Unit, entry: FileManagerEntry) {
    // Selection mode comes first. Tapping a directory while selecting toggles it instead of
    // opening it.
    if (selectionMode) {
        onEntryToggled(entry.file)
    } else if (entry.isDirectory) {
        onDirectorySelected(entry.file)
    } else {
        onFileSelected(entry.file)
    }
}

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

        // The grant button appears only when access is missing. Requesting permission cannot fix
        // an unavailable directory.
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
    val focusedModifier = modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)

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
