package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

/**
 * Extracted effect for clearing dragging channel when leaving reorder mode.
 */
internal suspend fun clearDraggingEffect(
    isReorderMode: Boolean,
    draggingChannel: MutableState<com.bririro.domain.model.Channel?>
) {
    // Leaving reorder mode drops any held channel, so it is not still held the next time reorder
    // mode starts.
    if (!isReorderMode) {
        draggingChannel.value = null
    }
}
