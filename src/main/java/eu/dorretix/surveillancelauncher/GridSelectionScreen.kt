/*
 * Builds the screen for choosing a camera grid layout, either for the home view or for one
 * selected camera group, with controls to create, rename and delete groups. GridSelectionScreen
 * keeps the chosen group id, the open dialog and the focus bookkeeping. It passes them to
 * GridGroupDropdown, which picks the target, and to one GridLayoutCard per layout; each card draws
 * its slots through GridPreview and its text through gridLayoutLabel and gridLayoutDescription. A
 * card click goes to onGroupLayoutSelected when a group is chosen and to onLayoutSelected
 * otherwise. In restricted mode groups are ignored and only three layouts stay enabled.
 */
package eu.dorretix.surveillancelauncher

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive
import kotlinx.coroutines.delay

/**
 * The home layout and the group list come from the caller and are only read here. onCreateGroup
 * must return the created group, because its id becomes the selection right after saving.
 */
@Composable
fun GridSelectionScreen(
    selectedLayout: CameraGridLayout,
    groups: List<CameraGroup>,
    isRestricted: Boolean,
    onLayoutSelected: (CameraGridLayout) -> Unit,
    onGroupLayoutSelected: (String, CameraGridLayout) -> Unit,
    onCreateGroup: (String) -> CameraGroup,
    onRenameGroup: (String, String) -> Unit,
    onDeleteGroup: (String) -> Unit,
    onBackToSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // An id is held rather than a group object, so each new groups list is searched again. If the
    // id is missing, for example after a delete, selectedGroup is null and the home layout is
    // shown.
    var selectedGroupId by remember { mutableStateOf<String?>(null) }
    // In restricted mode any stored id is ignored, so the screen always works on the home layout
    // there.
    val selectedGroup = if (isRestricted) null else groups.firstOrNull { it.id == selectedGroupId }
    // Example: a chosen group with gridLayout FOUR while the home layout is ONE marks the FOUR
    // card as selected.
    val effectiveLayout = selectedGroup?.gridLayout ?: selectedLayout
    var activeGroupDialog by remember { mutableStateOf<GridGroupDialog?>(null) }
    // Set to the opening button just before a dialog opens. The effect keyed on it uses it once
    // the dialog is closed.
    var restoreFocusAfterDialog by remember { mutableStateOf<androidx.compose.ui.focus.FocusRequester?>(null) }
    val dropdownFocusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    val addFocusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    val renameFocusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    val deleteFocusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    // Resolved during composition because stringResource is composable and cannot run inside the
    // validate lambda.
    val nameEmptyText = stringResource(R.string.grid_group_name_empty)
    val nameDuplicateText = stringResource(R.string.grid_group_name_duplicate)
    // Regular layouts first, the custom layouts appended in a fixed order
    val orderedLayouts = remember {
        val customLayouts = listOf(
            CameraGridLayout.EIGHT_SMALL_TOP_TWO_LARGE_BOTTOM,
            CameraGridLayout.TWO_LARGE_TOP_EIGHT_SMALL_BOTTOM,
            CameraGridLayout.TWO_LARGE_LEFT_EIGHT_SMALL_RIGHT,
            CameraGridLayout.EIGHT_SMALL_LEFT_TWO_LARGE_RIGHT,
            CameraGridLayout.TWO_LARGE_TOP_ONE_LARGE_BOTTOM_LEFT_FOUR_SMALL_RIGHT
        )
        // Non-custom layouts keep their enum declaration order, and the five custom ones follow in
        // the order listed above.
        val allLayouts = CameraGridLayout.values().toList()
        (allLayouts.filterNot { it in customLayouts } + customLayouts.filter { it in allLayouts })
    }
    // One requester per layout, built once. getValue here and in the grid relies on every layout
    // having an entry, which holds because both use orderedLayouts.
    val layoutFocusRequesters = remember {
        orderedLayouts.associateWith { androidx.compose.ui.focus.FocusRequester() }
    }
    // Starts at the home layout and changes only when an enabled card gains focus, so it never
    // names a disabled card.
    var lastFocusedLayout by remember { mutableStateOf(selectedLayout) }
    // These are the only layouts enabled when restricted; the other cards are dimmed and not
    // clickable.
    val freeLayouts = remember { setOf(CameraGridLayout.ONE, CameraGridLayout.TWO, CameraGridLayout.FOUR) }
    // Maps the repository's verdict to localized text, where null means the name is accepted. A
    // rename passes the group's own id as excludedId.
    fun nameProblemText(name: String, excludedId: String? = null): String? =
        when (CameraGroupRepository.validateName(context, name, excludedId)) {
            null -> null
            CameraGroupNameProblem.EMPTY -> nameEmptyText
            CameraGroupNameProblem.DUPLICATE -> nameDuplicateText
        }

    // System back leaves this screen for settings.
    BackHandler(onBack = onBackToSettings)

    // The requester handed to the shared restorer follows the last focused card, so it changes as
    // focus moves through the grid.
    RegisterGlobalFocusRestorer(
        key = "grid_selection_last_focus",
        focusRequester = layoutFocusRequesters.getValue(lastFocusedLayout)
    )


    LaunchedEffect(Unit) {
        // The first focus goes to the home layout's card, even if a group is chosen later. The grid
        // composes its cards when it is measured: until the card is there, the request is tried
        // again at the next frame, for about a second (a card below the fold never comes).
        repeat(60) {
            // requestFocus throws while the card's requester is not attached yet, and runCatching
            // turns that into another try. The first success ends the effect; after 60 failed
            // frames, focus is left where it is.
            if (runCatching { layoutFocusRequesters[selectedLayout]?.requestFocus() }.isSuccess) return@LaunchedEffect
            withFrameNanos { }
        }
    }

    // Restarts whenever a dialog opens or closes or the target changes, but acts only when no
    // dialog is shown and a target is pending. A restart during the 80 ms wait cancels the pending
    // request.
    LaunchedEffect(activeGroupDialog, restoreFocusAfterDialog) {
        val requester = restoreFocusAfterDialog
        if (activeGroupDialog != null || requester == null) return@LaunchedEffect
        delay(80)
        runCatching { requester.requestFocus() }
        // Cleared even when the request failed, so a later dialog close cannot refocus an old
        // button.
        restoreFocusAfterDialog = null
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(IMBlack)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Text(
            text = stringResource(R.string.grid_selection_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = stringResource(R.string.grid_selection_description),
            color = Color(0xFFB7BBC2),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp)
        )

        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Choosing the home entry passes null, which clears selectedGroupId.
            GridGroupDropdown(
                homeLabel = stringResource(R.string.drawer_home),
                groups = groups,
                selectedGroup = selectedGroup,
                restrictedMode = isRestricted,
                focusRequester = dropdownFocusRequester,
                onSelected = { selectedGroupId = it }
            )
            // Disabled in restricted mode, so no group can be created there.
            GroupIconButton(
                icon = GroupActionIcon.Plus,
                label = stringResource(R.string.grid_group_add),
                size = 44.dp,
                enabled = !isRestricted,
                focusRequester = addFocusRequester
            ) {
                restoreFocusAfterDialog = addFocusRequester
                activeGroupDialog = GridGroupDialog.CREATE
            }
            // Edit and delete show only while a group is chosen, which never happens in restricted
            // mode because selectedGroup is null there.
            if (selectedGroup != null) {
                GroupIconButton(
                    icon = GroupActionIcon.Edit,
                    label = stringResource(R.string.grid_group_edit),
                    size = 44.dp,
                    focusRequester = renameFocusRequester
                ) {
                    restoreFocusAfterDialog = renameFocusRequester
                    activeGroupDialog = GridGroupDialog.RENAME
                }
                GroupIconButton(
                    icon = GroupActionIcon.Delete,
                    label = stringResource(R.string.grid_group_delete),
                    size = 44.dp,
                    focusRequester = deleteFocusRequester
                ) {
                    restoreFocusAfterDialog = deleteFocusRequester
                    activeGroupDialog = GridGroupDialog.DELETE
                }
            }
        }

        if (isRestricted) {
            Text(
                text = stringResource(R.string.grid_group_restricted_notice),
                color = Color(0xFF8C9199),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Adaptive columns fit as many 190dp cells as the width allows, counting the 14dp spacing.
        // Example: at 800dp, (800 + 14) / (190 + 14) gives 3 columns. weight(1f) gives the grid
        // the leftover height, which keeps the bottom notice below it.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 190.dp),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 20.dp),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Keying by name ties each card's remembered focus state to its layout, not to its
            // position.
            items(orderedLayouts, key = { it.name }) { layout ->
                GridLayoutCard(
                    layout = layout,
                    isSelected = layout == effectiveLayout,
                    isEnabled = !isRestricted || layout in freeLayouts,
                    requester = layoutFocusRequesters.getValue(layout),
                    onFocused = { lastFocusedLayout = layout },
                    onClick = {
                        if (selectedGroup != null) {
                            // selectedGroup is never set in restricted mode, so restricted clicks
                            // always reach onLayoutSelected, and only from free layouts.
                            onGroupLayoutSelected(selectedGroup.id, layout)
                        } else {
                            onLayoutSelected(layout)
                        }
                    }
                )
            }
        }

        if (isRestricted) {
            Text(
                text = stringResource(R.string.grid_restricted_full_version_notice),
                color = Color(0xFF8C9199),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            )
        }
    }

    // The dialog is composed after the column, on top of the screen. Each branch clears
    // activeGroupDialog when it closes.
    when (activeGroupDialog) {
        // After saving, the new group's id becomes the selection, so the edit and delete buttons
        // appear and card clicks target that group.
        GridGroupDialog.CREATE -> CameraGroupNameDialog(
            title = stringResource(R.string.grid_group_create_title),
            initialName = "",
            validate = { nameProblemText(it) },
            onSave = { name ->
                selectedGroupId = onCreateGroup(name).id
                activeGroupDialog = null
            },
            onCancel = { activeGroupDialog = null }
        )
        // If the group is gone while RENAME is set, the dialog kind is reset to null during
        // composition and nothing is shown.
        GridGroupDialog.RENAME -> selectedGroup?.let { group ->
            CameraGroupNameDialog(
                title = stringResource(R.string.grid_group_rename_title),
                initialName = group.name,
                validate = { nameProblemText(it, group.id) },
                onSave = { name ->
                    onRenameGroup(group.id, name)
                    activeGroupDialog = null
                },
                onCancel = { activeGroupDialog = null }
            )
        } ?: Unit.also { activeGroupDialog = null }
        // After a delete, the selection returns to home and focus is sent to the add button,
        // because the delete button leaves along with the group.
        GridGroupDialog.DELETE -> selectedGroup?.let { group ->
            CameraGroupConfirmDialog(
                title = stringResource(R.string.grid_group_delete_title),
                message = stringResource(R.string.grid_group_delete_message, group.name),
                confirmText = stringResource(R.string.camera_delete_all_confirm),
                onConfirm = {
                    onDeleteGroup(group.id)
                    selectedGroupId = null
                    restoreFocusAfterDialog = addFocusRequester
                    activeGroupDialog = null
                },
                onCancel = { activeGroupDialog = null }
            )
        } ?: Unit.also { activeGroupDialog = null }
        null -> Unit
    }
}

/**
 * Shows the current target as a field that opens a menu with the home entry first and then each
 * group in list order.
 */
@Composable
private fun GridGroupDropdown(
    homeLabel: String,
    groups: List<CameraGroup>,
    selectedGroup: CameraGroup?,
    restrictedMode: Boolean,
    focusRequester: androidx.compose.ui.focus.FocusRequester,
    onSelected: (String?) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val visibleFocus = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    val label = selectedGroup?.name ?: homeLabel
    val contentDescription = stringResource(R.string.grid_group_dropdown_description)
    // One requester for the home entry plus one per group
    val menuFocusRequesters = remember(groups) {
        List(groups.size + 1) { androidx.compose.ui.focus.FocusRequester() }
    }

    // When the menu opens, after 80 ms focus moves to the entry of the current target. Example: a
    // selected group third in the list gives index 3. A group missing from the list gives -1 + 1 =
    // 0, which is home. runCatching absorbs a request made before the item is attached.
    LaunchedEffect(expanded) {
        if (!expanded) return@LaunchedEffect
        delay(80)
        val selectedIndex = selectedGroup?.let { group ->
            groups.indexOfFirst { it.id == group.id } + 1
        } ?: 0
        runCatching { menuFocusRequesters[selectedIndex.coerceAtLeast(0)].requestFocus() }
    }

    Box(contentAlignment = Alignment.TopStart) {
        // The whole field is the focus and click target. Its border grows from 1dp grey to 3dp red
        // when the shared focus frame is visible.
        Row(
            modifier = Modifier
                .size(width = 300.dp, height = 44.dp)
                .focusRequester(focusRequester)
                .background(IMNearBlack, shape)
                .border(
                    width = if (visibleFocus) 3.dp else 1.dp,
                    color = if (visibleFocus) IMRed else Color(0xFF4C5057),
                    shape = shape
                )
                .visibleFocusTarget()
                .globalOnFocusTransition { focused = it }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { expanded = true }
                .semantics { this.contentDescription = contentDescription }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            GroupActionIconGraphic(
                icon = GroupActionIcon.Dropdown,
                modifier = Modifier.size(20.dp)
            )
        }
        // Dismissing the menu and picking an entry both close it and return focus to the field, so
        // keyboard or remote navigation stays on it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                focusRequester.requestFocus()
            },
            modifier = Modifier
                .width(300.dp)
                .background(IMNearBlack)
        ) {
            // The first value of each pair is the group id, with null for home, and is passed
            // unchanged to onSelected.
            val options = listOf<Pair<String?, String>>(null to homeLabel) + groups.map { it.id to it.name }
            options.forEachIndexed { index, option ->
                val disabled = restrictedMode && option.first != null
                // Each entry tracks its own focus to draw a 2dp red border. The state is
                // remembered per position inside the loop.
                var optionFocused by remember { mutableStateOf(false) }
                DropdownMenuItem(
                    text = {
                        Text(
                            option.second,
                            color = if (!disabled) Color.White else Color(0xFF73777E),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                        onSelected(option.first)
                        expanded = false
                        focusRequester.requestFocus()
                    },
                    enabled = !disabled,
                    modifier = Modifier
                        .focusRequester(menuFocusRequesters[index])
                        .onFocusChanged { optionFocused = it.isFocused }
                        .border(
                            width = if (optionFocused) 2.dp else 0.dp,
                            color = if (optionFocused) IMRed else Color.Transparent
                        )
                )
            }
        }
    }
}

/**
 * The card shows a preview, a label and a selected note. Its look depends on selection, enabled
 * state and the shared focus frame.
 */
@Composable
private fun GridLayoutCard(
    layout: CameraGridLayout,
    isSelected: Boolean,
    isEnabled: Boolean,
    requester: androidx.compose.ui.focus.FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val visibleFocus = globalFocusFrameVisible(focused)
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    val label = gridLayoutLabel(layout)
    val contentDescription = gridLayoutDescription(layout)
    // The red fill needs both selection and enabled. Example: a selected card that is disabled in
    // restricted mode keeps the dark fill, gets a 2dp red border, shows no selected note and is
    // drawn at 0.32 alpha.
    val background = when {
        isSelected && isEnabled -> IMRedActive
        else -> IMNearBlack
    }
    // Focus outranks selection: a focused card gets a 3dp red border whether or not it is
    // selected.
    val border = when {
        visibleFocus -> IMRed
        isSelected -> IMRed
        else -> Color(0xFF4C5057)
    }
    val borderWidth = when {
        visibleFocus -> 3.dp
        isSelected -> 2.dp
        else -> 1.dp
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isEnabled) 1f else 0.32f)
            .focusRequester(requester)
            .background(background, shape)
            .border(borderWidth, border, shape)
            .then(
                if (isEnabled) Modifier.visibleFocusTarget() else Modifier
            )
            .globalOnFocusChanged {
                // A disabled card never shows focus and never reports it, so lastFocusedLayout and
                // the global restorer never point at a disabled card.
                focused = isEnabled && it
                if (isEnabled && it) onFocused()
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isEnabled,
                onClick = onClick
            )
            .semantics { this.contentDescription = contentDescription }
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GridPreview(
            layout = layout,
            modifier = Modifier
                .fillMaxWidth()
                .height(104.dp)
        )
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp)
        )
        if (isSelected && isEnabled) {
            Text(
                text = stringResource(R.string.grid_layout_selected),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Draws a small map of the layout's slots on a dark rounded box, inset by 8dp.
 */
@Composable
private fun GridPreview(
    layout: CameraGridLayout,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(IMBlack, RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        val slotColor = Color(0xFF353A42)

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Cells share the space left after the gaps between rows and columns. Example on a 100
            // px wide canvas with two columns and a 4 px gap: the width left is 96, each cell is
            // 48, and a slot in column 1 starts at 52.
            val gap = 4.dp.toPx()
            val availableWidth = size.width - gap * (layout.columns - 1)
            val availableHeight = size.height - gap * (layout.rows - 1)
            val cellWidth = availableWidth / layout.columns
            val cellHeight = availableHeight / layout.rows

            layout.slots.forEach { slot ->
                val left = slot.column * (cellWidth + gap)
                val top = slot.row * (cellHeight + gap)
                // A spanning slot covers the gaps inside it. Example: columnSpan 2 with 48 px
                // cells and a 4 px gap gives 48 * 2 + 4 = 100 px, the full width.
                val width = cellWidth * slot.columnSpan + gap * (slot.columnSpan - 1)
                val height = cellHeight * slot.rowSpan + gap * (slot.rowSpan - 1)
                drawRect(
                    color = slotColor,
                    topLeft = Offset(left, top),
                    size = Size(width, height)
                )
            }
        }
    }
}

/**
 * The five custom layouts have their own strings, and every other layout is formatted from its
 * rows and then its columns.
 */
@Composable
private fun gridLayoutLabel(layout: CameraGridLayout): String = when (layout) {
    CameraGridLayout.EIGHT_SMALL_TOP_TWO_LARGE_BOTTOM ->
        stringResource(R.string.grid_layout_8_small_top_2_large_bottom)
    CameraGridLayout.TWO_LARGE_TOP_EIGHT_SMALL_BOTTOM ->
        stringResource(R.string.grid_layout_2_large_top_8_small_bottom)
    CameraGridLayout.TWO_LARGE_TOP_ONE_LARGE_BOTTOM_LEFT_FOUR_SMALL_RIGHT ->
        stringResource(R.string.grid_layout_2_large_top_1_large_bottom_left_4_small_right)
    CameraGridLayout.TWO_LARGE_LEFT_EIGHT_SMALL_RIGHT ->
        stringResource(R.string.grid_layout_2_large_left_8_small_right)
    CameraGridLayout.EIGHT_SMALL_LEFT_TWO_LARGE_RIGHT ->
        stringResource(R.string.grid_layout_8_small_left_2_large_right)
    else -> stringResource(R.string.grid_layout_format, layout.rows, layout.columns)
}

/**
 * Custom layouts embed their label in the description, and the rest use rows and columns, matching
 * gridLayoutLabel's split.
 */
@Composable
private fun gridLayoutDescription(layout: CameraGridLayout): String = when (layout) {
    CameraGridLayout.EIGHT_SMALL_TOP_TWO_LARGE_BOTTOM,
    CameraGridLayout.TWO_LARGE_TOP_EIGHT_SMALL_BOTTOM,
    CameraGridLayout.TWO_LARGE_TOP_ONE_LARGE_BOTTOM_LEFT_FOUR_SMALL_RIGHT,
    CameraGridLayout.TWO_LARGE_LEFT_EIGHT_SMALL_RIGHT,
    CameraGridLayout.EIGHT_SMALL_LEFT_TWO_LARGE_RIGHT ->
        stringResource(R.string.grid_layout_custom_card_description, gridLayoutLabel(layout))
    else -> stringResource(R.string.grid_layout_card_description, layout.rows, layout.columns)
}
