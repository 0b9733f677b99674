/*
 * Turns each playback-history list into recent live content ids using the view model's conversion,
 * then forwards that list unchanged to the downstream collector.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class RecentChannelIdsCollector<T>(
    private val downstream: FlowCollector<T>,
    private val model: HomeViewModel
) : FlowCollector<List<PlaybackHistory>> {
    override suspend fun emit(value: List<PlaybackHistory>) {
        downstream.emit(model.toRecentLiveContentIds(value) as T)
    }
}
