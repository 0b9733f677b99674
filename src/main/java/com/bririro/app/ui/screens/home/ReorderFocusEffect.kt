/*
 * Finds the dragged channel's index in the filtered list and scrolls there when it sits at or
 * beyond the visible edges, then asks that channel's focus requester for focus. It returns early
 * outside reorder mode, with no dragged channel, or when the channel is absent from the filtered
 * list.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.bririro.domain.model.Channel

// While reordering, keeps the dragged channel scrolled into view and focused.
internal suspend fun reorderFocusEffect(
    isReorderMode: Boolean,
    channelListState: LazyListState,
    draggingChannel: MutableState<Channel?>,
    uiState: State<HomeUiState>,
    channelFocusRequesters: Map<Long, FocusRequester>
) {
    if (!isReorderMode) return
    val dragCh = draggingChannel.value ?: return
    val dragId = dragCh.id
    val filtered = uiState.value.filteredChannels
    val dragIndex = filtered.indexOfFirst { it.id == dragId }
    if (dragIndex < 0) return

    val layoutInfo = channelListState.layoutInfo
    val first = layoutInfo.visibleItemsInfo.firstOrNull()?.index
    val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index
    // An empty visible list gives nulls, which skips scrolling but still requests focus.
    if (first != null && last != null) {
        // Edge items count as out of view. For example, with first 3 and last 10, index 3 or 10
        // scrolls, while 4 through 9 do not.
        if (dragIndex <= first || dragIndex >= last) {
            channelListState.scrollToItem(dragIndex)
        }
    }

    // Any exception from requestFocus is swallowed, and an id with no requester makes no call.
    runCatching { channelFocusRequesters[dragId]?.requestFocus() }
}
