package eu.dorretix.surveillancelauncher

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.io.File

/**
 * Holds every argument of one fileManagerScreen call so the identical call can be replayed with a
 * new composer; changed through changed3 carry the caller's change masks unchanged.
 */
class FileManagerScreenRestart(
    val file: File,
    val files: List<FileManagerEntry>,
    val mode: FileManagerViewMode,
    val path: String,
    val title: String,
    val enabled: Boolean,
    val multiSelect: Boolean,
    val onEntryClicked: (FileManagerEntry) -> Unit,
    val onBack: () -> Unit,
    val onClose: () -> Unit,
    val onEntryLongPressed: (File) -> Unit,
    val onEntryFocused: (File) -> Unit,
    val onSelectAll: () -> Unit,
    val hasSelection: Boolean,
    val selected: Set<File>,
    val onRename: (File) -> Unit,
    val onDelete: (File) -> Unit,
    val onCopy: (File) -> Unit,
    val onMove: (File) -> Unit,
    val onNewFolder: () -> Unit,
    val onPaste: () -> Unit,
    val onDismiss: () -> Unit,
    val onRefresh: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Arguments must stay in the exact order fileManagerScreen declares them; composer and flags
     * go last, after the four stored masks.
     */
    override operator fun invoke(composer: Composer?, flags: Int?) {
        fileManagerScreen(
            file,
            files,
            mode,
            path,
            title,
            enabled,
            multiSelect,
            onEntryClicked,
            onBack,
            onClose,
            onEntryLongPressed,
            onEntryFocused,
            onSelectAll,
            hasSelection,
            selected,
            onRename,
            onDelete,
            onCopy,
            onMove,
            onNewFolder,
            onPaste,
            onDismiss,
            onRefresh,
            modifier,
            changed,
            changed1,
            changed2,
            changed3,
            composer,
            flags
        )
    }
}
