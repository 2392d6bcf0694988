/*
 * Wraps a page in a modal navigation drawer that is driven both by D-pad keys and by a shared
 * open-request counter. AppDrawer creates one focus requester and one focused-state flag per
 * drawer item, and one requester per camera group. It passes the same objects to the preview key
 * handler and to the sheet content, so that key handling and the rendered items share one focus
 * model. When the drawer closes, focus goes back to the page through the global focus controller.
 * The file also holds the legal-information link and a 48 dp quick-action button whose icons are
 * drawn on a canvas.
 */
package eu.dorretix.surveillancelauncher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppDrawer(
    modifier: Modifier = Modifier,
    homeSelected: Boolean,
    appsSelected: Boolean,
    fileManagerSelected: Boolean,
    settingsSelected: Boolean,
    restrictedMode: Boolean,
    onHomeRequested: () -> Unit,
    onPurchaseRequested: () -> Unit,
    onAppsRequested: () -> Unit,
    onFileManagerRequested: () -> Unit,
    onRestrictedFileManagerRequested: () -> Unit,
    onSettingsRequested: () -> Unit,
    onLegalInformationRequested: () -> Unit,
    groups: List<CameraGroup> = emptyList(),
    selectedGroupId: String? = null,
    onGroupRequested: (String) -> Unit = {},
    content: @Composable () -> Unit
) {
    // The drawer always starts closed; it opens only through the open-request effect below or
    // through a swipe gesture.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val globalFocusController = LocalGlobalFocusController.current
    val homeItemFocusRequester = remember { FocusRequester() }
    val purchaseItemFocusRequester = remember { FocusRequester() }
    val appsItemFocusRequester = remember { FocusRequester() }
    val fileManagerItemFocusRequester = remember { FocusRequester() }
    val settingsItemFocusRequester = remember { FocusRequester() }
    val legalItemFocusRequester = remember { FocusRequester() }
    // Keyed on the list of group ids, so a fresh set of requesters is created whenever a group is
    // added, removed or reordered. Changes to other group fields keep the existing requesters, and
    // the list always has one entry per group, in the same order.
    val groupFocusRequesters = remember(groups.map { it.id }) {
        groups.map { FocusRequester() }
    }
    // Null means no group row currently has focus; otherwise it holds an index into
    // groupFocusRequesters.
    val focusedGroupIndex = remember { mutableStateOf<Int?>(null) }
    // The item handed to the key handler as the first one below the groups is the purchase item in
    // restricted mode and the apps item otherwise.
    val firstDrawerFocusRequester = if (restrictedMode) {
        purchaseItemFocusRequester
    } else {
        appsItemFocusRequester
    }
    // With no groups, the home item stands in as the last item above the bottom section.
    val lastGroupFocusRequester = groupFocusRequesters.lastOrNull() ?: homeItemFocusRequester
    // Stays null until the sheet reports focus through rememberDrawerFocus; readers fall back to
    // the home item while it is null.
    val lastDrawerFocusRequester = remember { mutableStateOf<FocusRequester?>(null) }

    val homeItemFocused = remember { mutableStateOf(false) }
    val purchaseItemFocused = remember { mutableStateOf(false) }
    val appsItemFocused = remember { mutableStateOf(false) }
    val fileManagerItemFocused = remember { mutableStateOf(false) }
    val settingsItemFocused = remember { mutableStateOf(false) }
    val legalItemFocused = remember { mutableStateOf(false) }
    // Derived on each composition from the focus flag through globalFocusFrameVisible, so the
    // frame can stay hidden even while the item is focused.
    val homeItemFocusFrameVisible = globalFocusFrameVisible(homeItemFocused.value)
    val purchaseItemFocusFrameVisible = globalFocusFrameVisible(purchaseItemFocused.value)

    // Unkeyed remember, so initialize runs once per composition of AppDrawer; after that, the
    // refresh loop below overwrites the value.
    val licenseState = remember {
        mutableStateOf(LicenseManager.initialize(context.applicationContext))
    }
    val drawerShape = RoundedCornerShape(28.dp)
    val rememberDrawerFocus: (FocusRequester) -> Unit = { requester ->
        lastDrawerFocusRequester.value = requester
    }

    // The steps run in order inside one coroutine. Focus is restored only after the drawer has
    // closed and a 50 ms wait has passed. The drawer's own restorer key is excluded, so focus
    // cannot land back inside the sheet. The controller is notified last.
    val closeDrawerAndRestoreFocus = {
        scope.launch {
            drawerState.close()
            delay(50L)
            globalFocusController.restoreLastFocusExcluding("drawer_last_focus")
            AppDrawerController.notifyClosed()
        }
    }

    // The effect restarts whenever this value changes. It opens the drawer only for a positive
    // value while the drawer is closed, so the initial 0 and repeated requests while open do
    // nothing. For example, a change from 0 to 1 opens the drawer and, 50 ms later, focuses the
    // remembered item or the home item.
    val drawerOpenRequest = AppDrawerController.openRequest
    LaunchedEffect(drawerOpenRequest, drawerState) {
        if (drawerOpenRequest > 0L && drawerState.isClosed) {
            drawerState.open()
            delay(50L)
            (lastDrawerFocusRequester.value ?: homeItemFocusRequester).requestFocus()
        }
    }

    // Refresh the license state every minute while the drawer is composed.
    LaunchedEffect(Unit) {
        while (true) {
            // The first pass runs immediately, so the initialize result is replaced at once. The
            // loop ends only when the effect leaves composition and the delay is cancelled.
            licenseState.value = LicenseManager.current(context.applicationContext)
            delay(60_000L)
        }
    }

    // The restorer is active only while the drawer is open, and it points at the last drawer item
    // that reported focus, or at home.
    RegisterGlobalFocusRestorer(
        key = "drawer_last_focus",
        focusRequester = lastDrawerFocusRequester.value ?: homeItemFocusRequester,
        enabled = drawerState.isOpen
    )

    val drawerWidth = 320.dp

    // Back is intercepted only while the drawer is open; otherwise it passes to other handlers.
    BackHandler(enabled = drawerState.isOpen) {
        closeDrawerAndRestoreFocus()
    }
    // The preview key handler sees each key on its way down, before the focused child. The
    // onKeyEvent handler sees only keys that bubble back up unconsumed from the children.
    ModalNavigationDrawer(
        modifier = modifier
            .fillMaxSize()
            .onPreviewKeyEvent(
                AppDrawerKeyHandler(
                    scope = scope,
                    drawerState = drawerState,
                    firstItemBelowGroups = firstDrawerFocusRequester,
                    legalItem = legalItemFocusRequester,
                    lastItemAboveBottom = lastGroupFocusRequester,
                    groupItems = groupFocusRequesters,
                    focusController = globalFocusController,
                    appsItemFocusedState = appsItemFocused,
                    purchaseItemFocusedState = purchaseItemFocused,
                    legalItemFocusedState = legalItemFocused,
                    fileManagerItemFocusedState = fileManagerItemFocused,
                    settingsItemFocusedState = settingsItemFocused,
                    focusedGroupIndexState = focusedGroupIndex,
                    homeItemFocusedState = homeItemFocused,
                    onHomeRequested = onHomeRequested,
                    fileManagerItem = fileManagerItemFocusRequester,
                    settingsItem = settingsItemFocusRequester,
                    appsItem = appsItemFocusRequester,
                    homeItem = homeItemFocusRequester,
                    restrictedMode = restrictedMode,
                    purchaseItem = purchaseItemFocusRequester
                )
            )
            .onKeyEvent(
                AppDrawerLeftKeyHandler(
                    drawerState = drawerState,
                    focusManager = focusManager,
                    scope = scope,
                    homeItem = homeItemFocusRequester
                )
            ),
        drawerState = drawerState,
        gesturesEnabled = true,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier
                    .width(drawerWidth)
                    .fillMaxHeight()
                    .drawWithContent {
                        // Content is drawn first, so the separator line is painted on top of the
                        // sheet.
                        drawContent()
                        // right-edge separator
                        val strokeWidth = 1.dp.toPx()
                        // The stroke is centred on its x position, so shifting it by half its
                        // width keeps the whole line inside the sheet. At 1 dp the line covers the
                        // last 1 dp of the 320 dp width instead of being half clipped.
                        val halfStroke = strokeWidth / 2f
                        drawLine(
                            color = Color.LightGray,
                            start = Offset(size.width - halfStroke, 0f),
                            end = Offset(size.width - halfStroke, size.height),
                            strokeWidth = strokeWidth
                        )
                    },
                drawerContainerColor = IMBlack
            ) {
                // The call returns a block that is invoked with the sheet's own scope, which lays
                // the items out in the ModalDrawerSheet.
                AppDrawerSheetContent(
                    legalItem = legalItemFocusRequester,
                    licenseSnapshot = licenseState,
                    homeSelected = homeSelected,
                    homeFocusFrameVisible = homeItemFocusFrameVisible,
                    itemShape = drawerShape,
                    homeItem = homeItemFocusRequester,
                    drawerState = drawerState,
                    groups = groups,
                    restrictedMode = restrictedMode,
                    purchaseFocusFrameVisible = purchaseItemFocusFrameVisible,
                    purchaseItem = purchaseItemFocusRequester,
                    onHomeRequested = onHomeRequested,
                    scope = scope,
                    focusController = globalFocusController,
                    rememberDrawerFocus = rememberDrawerFocus,
                    homeItemFocused = homeItemFocused,
                    groupItems = groupFocusRequesters,
                    selectedGroupId = selectedGroupId,
                    focusedGroupIndex = focusedGroupIndex,
                    onGroupRequested = onGroupRequested,
                    onPurchaseRequested = onPurchaseRequested,
                    purchaseItemFocused = purchaseItemFocused,
                    appsSelected = appsSelected,
                    appsItem = appsItemFocusRequester,
                    fileManagerSelected = fileManagerSelected,
                    fileManagerItem = fileManagerItemFocusRequester,
                    settingsSelected = settingsSelected,
                    settingsItem = settingsItemFocusRequester,
                    appsItemFocused = appsItemFocused,
                    onAppsRequested = onAppsRequested,
                    fileManagerItemFocused = fileManagerItemFocused,
                    onRestrictedFileManagerRequested = onRestrictedFileManagerRequested,
                    onFileManagerRequested = onFileManagerRequested,
                    settingsItemFocused = settingsItemFocused,
                    onSettingsRequested = onSettingsRequested,
                    legalItemFocused = legalItemFocused,
                    onLegalInformationRequested = onLegalInformationRequested
                )(this)
            }
        }
    ) {
        // While the drawer is open, page content reads LocalPageFocusLocked as true; it becomes
        // false again once the drawer is fully closed.
        CompositionLocalProvider(
            LocalPageFocusLocked provides drawerState.isOpen
        ) {
            // Receives the same lastDrawerFocusRequester state that the sheet writes, together
            // with the home fallback.
            AppDrawerContent(
                drawerState = drawerState,
                homeItem = homeItemFocusRequester,
                lastDrawerFocusRequester = lastDrawerFocusRequester,
                content = content
            )
        }
    }
}

/**
 * A single-line text link whose red 2 dp rounded frame appears only when globalFocusFrameVisible
 * allows it for the current focus. Each focus change updates the local flag and is then forwarded
 * to the caller. Clicking shows no ripple indication.
 */
@Composable
internal fun DrawerLegalInformationAction(
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val focused = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Read from the local flag, so the frame follows this link's own focus even if the caller
    // ignores onFocusChanged.
    val focusFrameVisible = globalFocusFrameVisible(focused.value)
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .border(
                width = if (focusFrameVisible) 2.dp else 0.dp,
                color = if (focusFrameVisible) IMRed else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .visibleFocusTarget()
            .globalOnFocusChanged {
                focused.value = it
                onFocusChanged(it)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.legal_information_link),
            style = MaterialTheme.typography.bodySmall,
            color = Color.LightGray,
            maxLines = 1
        )
    }
}

/**
 * A 48 dp rounded square that shows one of three canvas-drawn icons and exposes the label only as
 * its content description. The optional focus requester lets callers move focus to it directly. It
 * reports focus changes in the same way as the legal link.
 */
@Composable
internal fun DrawerQuickAction(
    icon: DrawerQuickActionIcon,
    label: String,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    onFocusedChanged: (Boolean) -> Unit = {},
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val focused = remember { mutableStateOf(false) }
    val focusFrameVisible = globalFocusFrameVisible(focused.value)
    Box(
        modifier = Modifier
            .size(48.dp)
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .background(
                color = IMNearBlack,
                shape = shape
            )
            .border(
                width = if (focusFrameVisible || selected) 3.dp else 0.dp,
                color = when {
                    // The focus colour wins over the selected colour when both apply; either one
                    // sets the border to 3 dp.
                    focusFrameVisible -> IMRed
                    selected -> IMRedActive
                    else -> Color.Transparent
                },
                shape = shape
            )
            .visibleFocusTarget()
            .globalOnFocusChanged {
                focused.value = it
                onFocusedChanged(it)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .semantics {
                // The label is never drawn as text, so this description is the only text attached
                // to the button.
                contentDescription = label
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(24.dp)) {
            when (icon) {
                DrawerQuickActionIcon.Apps -> {
                    // The three-by-three grid is centred on the canvas. With a side of 24 units,
                    // each tile is 3.36 and each gap 2.88, so the grid spans 15.84 and starts at
                    // 4.08 on both axes.
                    val tileSize = size.minDimension * 0.14f
                    val gap = size.minDimension * 0.12f
                    val start = (size.minDimension - (tileSize * 3f + gap * 2f)) / 2f
                    repeat(3) { row ->
                        repeat(3) { column ->
                            drawRoundRect(
                                color = Color.White,
                                topLeft = Offset(
                                    x = start + column * (tileSize + gap),
                                    y = start + row * (tileSize + gap)
                                ),
                                size = androidx.compose.ui.geometry.Size(tileSize, tileSize),
                                cornerRadius = CornerRadius(tileSize * 0.12f)
                            )
                        }
                    }
                }

                DrawerQuickActionIcon.Folder -> {
                    // The shapes are laid out on a 24-unit design grid and scaled to the real
                    // canvas. The 18×12 body starts at (3,7), and the 8×5 tab at (4,5) overlaps
                    // the top of the body.
                    val scale = size.minDimension / 24f
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(3f * scale, 7f * scale),
                        size = androidx.compose.ui.geometry.Size(18f * scale, 12f * scale),
                        cornerRadius = CornerRadius(1.7f * scale)
                    )
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(4f * scale, 5f * scale),
                        size = androidx.compose.ui.geometry.Size(8f * scale, 5f * scale),
                        cornerRadius = CornerRadius(1.4f * scale)
                    )
                }

                DrawerQuickActionIcon.Settings -> {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val toothLength = size.minDimension * 0.14f
                    val toothWidth = size.minDimension * 0.25f
                    // Each tooth is 0.14 of the side wide and 0.25 tall, starting 0.07 below the
                    // top edge of a square canvas. It therefore reaches 0.32 down, past the body
                    // circle's edge at 0.19, so the teeth join the body.
                    val startY = center.y - size.minDimension * 0.43f
                    // Eight copies rotated in 45° steps around the centre put a tooth on every
                    // side and on every diagonal.
                    repeat(8) { index ->
                        rotate(degrees = index * 45f, pivot = center) {
                            drawRoundRect(
                                color = Color.White,
                                topLeft = Offset(center.x - toothLength / 2f, startY),
                                size = androidx.compose.ui.geometry.Size(toothLength, toothWidth),
                                cornerRadius = CornerRadius(toothLength * 0.28f)
                            )
                        }
                    }
                    drawCircle(
                        color = Color.White,
                        radius = size.minDimension * 0.31f,
                        center = center
                    )
                    // Filled with the button's background colour, so it reads as a hole in the
                    // gear instead of a drawn circle.
                    drawCircle(
                        color = IMNearBlack,
                        radius = size.minDimension * 0.12f,
                        center = center
                    )
                }
            }
        }
    }
}
