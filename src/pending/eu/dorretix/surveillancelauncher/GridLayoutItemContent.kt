package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

private class GridLayoutItemContent(
    private val items: List<CameraGridLayout>,
    private val restrictedMode: Boolean,
    private val restrictedLayouts: Set<CameraGridLayout>,
    private val effectiveLayout: CameraGridLayout,
    private val focusRequesters: Map<CameraGridLayout, FocusRequester>,
    private val lastFocusedLayout: MutableState<CameraGridLayout>,
    private val selectedGroup: CameraGroup?,
    private val onGroupLayoutSelected: (String, CameraGridLayout) -> Unit,
    private val onLayoutSelected: (CameraGridLayout) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val layout = items[index]
        // Outside restricted mode every layout is enabled; inside it, only the listed layouts are.
        val enabled = !restrictedMode || layout in restrictedLayouts
        // getValue throws if a layout lacks a FocusRequester, so the map must cover every item.
        // The focus action is kept until enabled or layout changes.
        GridLayoutCard(
            layout,
            layout == effectiveLayout,
            enabled,
            focusRequesters.getValue(layout),
            remember(enabled, layout) { GridLayoutFocusAction(enabled, layout, lastFocusedLayout) },
            GridLayoutSelectAction(enabled, selectedGroup, onGroupLayoutSelected, layout, onLayoutSelected),
        )
    }
}
