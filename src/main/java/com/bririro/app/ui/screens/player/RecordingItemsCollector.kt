/*
 * Feeds each recordings list into the view model, diffing against the stored list before
 * overwriting it, then refreshing the current channel.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.RecordingItem
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingItemsCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<List<RecordingItem>> {
    override suspend fun emit(value: List<RecordingItem>) {
        viewModel.handleRecordingStateChanges(viewModel._recordingItems.value, value)
        viewModel._recordingItems.value = value
        viewModel.refreshCurrentChannelRecording(value)
    }
}
