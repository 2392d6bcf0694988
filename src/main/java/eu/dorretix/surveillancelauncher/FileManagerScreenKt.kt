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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

/*
 * Part of the file manager screen: a clickable chooser row,
 * and the column that lists the available sources.
 */
@Composable
internal fun FileManagerChooserRow(
    text: String,
    onClick: () -> Unit,
) {
    // Starts false and is updated by the focus callback below. Frame visibility is derived from it
    // on each recomposition.
    var focused by remember { mutableStateOf(false) }
    val globalFocusFrameVisible = globalFocusFrameVisible(focused)
    // Remembered so the same source survives recomposition. With indication set to null there is
    // no press ripple, which leaves the border as the row's only visual state.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // Modifiers apply in order, so the background and border cover the whole row and the trailing
    // padding only insets the text. While the focus frame is visible the border is 3dp and IMRed;
    // otherwise it is a 1dp grey outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(IMNearBlack, shape)
            .border(
                width = if (globalFocusFrameVisible) 3.dp else 1.dp,
                color = if (globalFocusFrameVisible) IMRed else Color(0xFF454545),
                shape = shape,
            )
            .visibleFocusTarget()
            .globalOnFocusChanged { focused = it }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Lists the sources under the title, and an empty list shows only the title. The row whose id
 * is selectedSourceId is drawn selected, and only the first source takes the focus requester.
 */
@Composable
internal fun FileManagerSourceColumn(
    sources: List<FileManagerSource>,
    selectedSourceId: String?,
    firstSourceRequester: FocusRequester,
    onSourceSelected: (FileManagerSource) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color(0xFF101215))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.file_manager_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(14.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys must be unique, because a duplicate id makes LazyColumn throw. Keying by id
            // keeps each item's state with its source when the list changes.
            items(sources, key = { it.id }) { source ->
                FileManagerSourceRow(
                    source = source,
                    selected = source.id == selectedSourceId,
                    modifier = if (source.id == sources.firstOrNull()?.id) {
                        Modifier.focusRequester(firstSourceRequester)
                    } else {
                        Modifier
                    },
                    onClick = { onSourceSelected(source) },
                )
            }
        }
    }
}
