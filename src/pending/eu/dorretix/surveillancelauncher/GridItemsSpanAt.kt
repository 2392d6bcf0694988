package eu.dorretix.surveillancelauncher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemsSpanAt<in T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes span's receiver, so span can read maxLineSpan for this item.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
