/*
 * Builds the launcher's navigation drawer sheet. It has a header with the brand and the license
 * state, then a scrollable list with home, one entry per camera group and, in restricted mode, a
 * purchase entry. Below the list sit three quick actions and a legal information action. The class
 * holds every value and callback the sheet needs and is itself a composable taking the sheet's
 * ColumnScope, so an instance can be passed where sheet content is expected. Each item reports
 * focus gains through rememberDrawerFocus, and each click runs its own request callback and then
 * closeDrawerAndRestorePageFocus with the shared scope, drawer state and focus controller.
 */
package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dorretix.surveillancelauncher.ui.theme.IMNearBlack
import eu.dorretix.surveillancelauncher.ui.theme.IMRed
import eu.dorretix.surveillancelauncher.ui.theme.IMRedActive
import kotlinx.coroutines.CoroutineScope

/**
 * The plain Boolean flags (selected and focus-frame visibility) are read only when an instance is
 * built, so the caller must build a new instance to change them. The MutableState fields are
 * written back by the focus callbacks so the caller can see which item has focus. groupItems is
 * indexed by each group's position, so it needs at least as many requesters as groups has entries,
 * or the lookup in the group loop throws.
 */
internal class AppDrawerSheetContent(
    private val legalItem: FocusRequester,
    private val licenseSnapshot: MutableState<LicenseSnapshot>,
    private val homeSelected: Boolean,
    private val homeFocusFrameVisible: Boolean,
    private val itemShape: RoundedCornerShape,
    private val homeItem: FocusRequester,
    private val drawerState: DrawerState,
    private val groups: List<CameraGroup>,
    private val restrictedMode: Boolean,
    private val purchaseFocusFrameVisible: Boolean,
    private val purchaseItem: FocusRequester,
    private val onHomeRequested: () -> Unit,
    private val scope: CoroutineScope,
    private val focusController: GlobalFocusController,
    private val rememberDrawerFocus: (FocusRequester) -> Unit,
    private val homeItemFocused: MutableState<Boolean>,
    private val groupItems: List<FocusRequester>,
    private val selectedGroupId: String?,
    private val focusedGroupIndex: MutableState<Int?>,
    private val onGroupRequested: (String) -> Unit,
    private val onPurchaseRequested: () -> Unit,
    private val purchaseItemFocused: MutableState<Boolean>,
    private val appsSelected: Boolean,
    private val appsItem: FocusRequester,
    private val fileManagerSelected: Boolean,
    private val fileManagerItem: FocusRequester,
    private val settingsSelected: Boolean,
    private val settingsItem: FocusRequester,
    private val appsItemFocused: MutableState<Boolean>,
    private val onAppsRequested: () -> Unit,
    private val fileManagerItemFocused: MutableState<Boolean>,
    private val onRestrictedFileManagerRequested: () -> Unit,
    private val onFileManagerRequested: () -> Unit,
    private val settingsItemFocused: MutableState<Boolean>,
    private val onSettingsRequested: () -> Unit,
    private val legalItemFocused: MutableState<Boolean>,
    private val onLegalInformationRequested: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(drawerSheetScope: ColumnScope) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
            ) {
                // The brand title is limited to one line so a long translation cannot push the
                // license lines and the list downwards.
                Text(
                    text = stringResource(R.string.drawer_brand_full),
                    color = Color.White,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.padding(start = 16.dp, top = 28.dp),
                )
                // This when is used as an expression, so it must cover every LicenseMode; a new
                // mode will not compile until it gets a branch here.
                Text(
                    text = when (licenseSnapshot.value.mode) {
                        LicenseMode.TRIAL_ACTIVE -> stringResource(R.string.drawer_license_trial_full)
                        LicenseMode.TRIAL_EXPIRED -> stringResource(R.string.drawer_license_trial_restricted)
                        LicenseMode.FULL -> stringResource(R.string.license_full_version_purchased)
                    },
                    color = Color.White,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 16.dp),
                )
                // The validity line appears only in FULL mode, and only when payUntil is non-null
                // and still non-blank after trimming. For example, a value of only spaces shows no
                // line, while surrounding spaces are removed before the text is inserted into the
                // formatted string.
                if (licenseSnapshot.value.mode == LicenseMode.FULL) {
                    licenseSnapshot.value.payUntil?.trim()?.takeIf { it.isNotBlank() }?.let { validUntil ->
                        Text(
                            text = stringResource(R.string.license_valid_until, validUntil),
                            color = Color.White,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 16.dp),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(28.dp))
                // maxValue is read during composition, so it recomposes this block once layout
                // measures the list. It is 0 while everything fits, and positive by the number of
                // overflowing pixels otherwise.
                val listScrollState = rememberScrollState()
                // When the list overflows, the list gets 14dp of end padding so its items do not
                // sit under the 5dp scrollbar drawn at the right edge.
                val listScrollable = listScrollState.maxValue > 0
                val listScrollTrackColor = Color(0xFF2D3137)
                val listScrollThumbColor = Color(0xFF9AA0A8)
                // weight(1f) gives the list only the height left between the header and the bottom
                // actions. The quick action row and the legal action therefore stay in place while
                // only this box scrolls.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(listScrollState)
                                .padding(end = if (listScrollable) 14.dp else 0.dp),
                        ) {
                        // The border colour goes in this order: the red focus frame wins over the
                        // active red shown for the selected page, otherwise the border is
                        // transparent. canFocus follows drawerState.isOpen, so directional
                        // navigation on the page cannot move focus into the hidden drawer.
                        NavigationDrawerItem(
                            label = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    ImActionIcon(ImIconId.Home, 20.dp, Color.White)
                                    Text(stringResource(R.string.drawer_home))
                                }
                            },
                            selected = homeSelected,
                            onClick = {
                                onHomeRequested()
                                closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    3.dp,
                                    if (homeFocusFrameVisible) IMRed else if (homeSelected) IMRedActive else Color.Transparent,
                                    itemShape,
                                )
                                .focusRequester(homeItem)
                                .focusProperties { canFocus = drawerState.isOpen }
                                .globalOnFocusChanged {
                                    // The focused flag mirrors every change. The requester is
                                    // remembered only on a gain, so the last focused drawer item
                                    // stays recorded after focus leaves.
                                    homeItemFocused.value = it
                                    if (it) rememberDrawerFocus(homeItem)
                                },
                            shape = itemShape,
                            colors = NavigationDrawerItemDefaults.colors(
                                selectedContainerColor = IMNearBlack,
                                unselectedContainerColor = IMNearBlack,
                                selectedTextColor = Color.White,
                                unselectedTextColor = Color.White,
                            ),
                        )

                        // Each group is preceded by a 10dp spacer, so the gap also separates the
                        // first group from home. With an empty group list, home is followed
                        // directly by the optional purchase entry.
                        groups.forEachIndexed { index, group ->
                            val selected = group.id == selectedGroupId
                            // Focus for groups is tracked with one shared index instead of one
                            // flag per item. The frame for this row is derived from whether that
                            // index equals this row's position.
                            val focusFrameVisible = globalFocusFrameVisible(focusedGroupIndex.value == index)
                            Spacer(modifier = Modifier.height(10.dp))
                            // This requester is attached to the item and is also what
                            // rememberDrawerFocus receives, so the remembered focus points at this
                            // exact group entry.
                            val itemFocusRequester = groupItems[index]
                            NavigationDrawerItem(
                                label = { AppDrawerGroupLabel(group)() },
                                selected = selected,
                                onClick = {
                                    onGroupRequested(group.id)
                                    closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(
                                        3.dp,
                                        if (focusFrameVisible) IMRed else if (selected) IMRedActive else Color.Transparent,
                                        itemShape,
                                    )
                                    .focusRequester(itemFocusRequester)
                                    .focusProperties { canFocus = drawerState.isOpen }
                                    .globalOnFocusChanged {
                                        // A gain stores this row's index and remembers its
                                        // requester, so later drawer focus restoration can return
                                        // to this group.
                                        if (it) {
                                            focusedGroupIndex.value = index
                                            rememberDrawerFocus(itemFocusRequester)
                                        } else if (focusedGroupIndex.value == index) {
                                            focusedGroupIndex.value = null
                                        }
                                    },
                                shape = itemShape,
                                colors = NavigationDrawerItemDefaults.colors(
                                    selectedContainerColor = IMNearBlack,
                                    unselectedContainerColor = IMNearBlack,
                                    selectedTextColor = Color.White,
                                    unselectedTextColor = Color.White,
                                ),
                            )
                        }

                        // The purchase entry exists only in restricted mode. It is never drawn as
                        // selected, and its border is 0dp wide unless its focus frame is visible.
                        if (restrictedMode) {
                            Spacer(modifier = Modifier.height(10.dp))
                            NavigationDrawerItem(
                                label = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        ImActionIcon(ImIconId.Plus, 18.dp, Color.White)
                                        Text(stringResource(R.string.drawer_purchase_action))
                                    }
                                },
                                selected = false,
                                onClick = {
                                    onPurchaseRequested()
                                    closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(if (purchaseFocusFrameVisible) 3.dp else 0.dp, if (purchaseFocusFrameVisible) IMRed else Color.Transparent, itemShape)
                                    .focusRequester(purchaseItem)
                                    .focusProperties { canFocus = drawerState.isOpen }
                                    .globalOnFocusChanged {
                                        // This follows the same pattern as home: the flag tracks
                                        // focus both ways, and the requester is remembered only
                                        // when focus arrives.
                                        purchaseItemFocused.value = it
                                        if (it) rememberDrawerFocus(purchaseItem)
                                    },
                                shape = itemShape,
                                colors = NavigationDrawerItemDefaults.colors(
                                    selectedContainerColor = IMNearBlack,
                                    unselectedContainerColor = IMNearBlack,
                                    selectedTextColor = Color.White,
                                    unselectedTextColor = Color.White,
                                ),
                            )
                        }
                        }
                    // Scrollbar shown along the right edge while the list overflows.
                    if (listScrollable) {
                        // The scrollbar is drawn only while the list overflows. It is a 5dp wide
                        // strip spanning the full box height, aligned to the right edge.
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .width(5.dp),
                        ) {
                            // The thumb takes the share of the track that the visible part takes
                            // of the whole content, clamped to between 28px and the track height.
                            // For example, with a 400px track and a maxValue of 600, the height is
                            // 400*400/1000 = 160px.
                            val thumbHeight = (size.height * size.height / (listScrollState.maxValue + size.height))
                                .coerceAtLeast(28f)
                                .coerceAtMost(size.height)
                            // The thumb moves over the free track length in proportion to scroll
                            // progress. With the numbers above at value 300, the offset is
                            // (400-160)*0.5 = 120px. maxValue is never 0 here, because this branch
                            // runs only when it is positive.
                            val thumbOffset = (size.height - thumbHeight) *
                                (listScrollState.value.toFloat() / listScrollState.maxValue.toFloat())
                            // The track fills the whole canvas first, so the thumb drawn next
                            // paints over it.
                            drawRect(
                                color = listScrollTrackColor,
                                topLeft = Offset.Zero,
                                size = Size(size.width, size.height),
                            )
                            drawRect(
                                color = listScrollThumbColor,
                                topLeft = Offset(0f, thumbOffset),
                                size = Size(size.width, thumbHeight),
                            )
                        }
                    }
                }

                // The quick actions sit outside the scrolling box, so they stay visible however
                // long the group list grows.
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Like the list items, each quick action writes its focused flag, remembers
                    // its requester on a gain, and closes the drawer after its request callback.
                    DrawerQuickAction(
                        icon = DrawerQuickActionIcon.Apps,
                        label = stringResource(R.string.drawer_apps),
                        selected = appsSelected,
                        focusRequester = appsItem,
                        onFocusedChanged = {
                            appsItemFocused.value = it
                            if (it) rememberDrawerFocus(appsItem)
                        },
                        onClick = {
                            onAppsRequested()
                            closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                        },
                    )
                    // In restricted mode the file manager click goes to the restricted callback
                    // instead of the regular one. The drawer is closed either way.
                    DrawerQuickAction(
                        icon = DrawerQuickActionIcon.Folder,
                        label = stringResource(R.string.drawer_file_manager),
                        selected = fileManagerSelected,
                        focusRequester = fileManagerItem,
                        onFocusedChanged = {
                            fileManagerItemFocused.value = it
                            if (it) rememberDrawerFocus(fileManagerItem)
                        },
                        onClick = {
                            if (restrictedMode) onRestrictedFileManagerRequested() else onFileManagerRequested()
                            closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                        },
                    )
                    // Settings uses the same focus and click pattern as the other two quick
                    // actions.
                    DrawerQuickAction(
                        icon = DrawerQuickActionIcon.Settings,
                        label = stringResource(R.string.drawer_settings),
                        selected = settingsSelected,
                        focusRequester = settingsItem,
                        onFocusedChanged = {
                            settingsItemFocused.value = it
                            if (it) rememberDrawerFocus(settingsItem)
                        },
                        onClick = {
                            onSettingsRequested()
                            closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                        },
                    )
                }

                // The legal action is centred under the quick actions. Its 16dp bottom padding
                // keeps it off the sheet's lower edge, and it follows the same focus and close
                // pattern as the rest.
                DrawerLegalInformationAction(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 16.dp),
                    focusRequester = legalItem,
                    onFocusChanged = {
                        legalItemFocused.value = it
                        if (it) rememberDrawerFocus(legalItem)
                    },
                    onClick = {
                        onLegalInformationRequested()
                        closeDrawerAndRestorePageFocus(scope, drawerState, focusController)
                    },
                )
            }
    }
}
