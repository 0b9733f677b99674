package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Channel

/**
 * Effect for clearing dragging channel when leaving reorder mode.
 */
internal suspend fun clearDraggingEffect(
    isReorderMode: Boolean,
    draggingChannel: MutableState<Channel?>
) {
    // Leaving reorder mode drops any held channel, so it is not still held the next time reorder
    // mode starts.
    if (!isReorderMode) {
        draggingChannel.value = null
    }
}
