/*
 * Converts each playback-history list to live content ids, truncates the result to limit, and
 * forwards it downstream.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLiveIdsCollector<T>(
    private val downstream: FlowCollector<T>,
    private val model: HomeViewModel,
    private val limit: Int
) : FlowCollector<List<PlaybackHistory>> {
    override suspend fun emit(value: List<PlaybackHistory>) {
        // The take keeps the first limit ids in the view model's order, and a limit of zero
        // forwards an empty list.
        downstream.emit(
            model.toRecentLiveContentIds(value).take(limit) as T
        )
    }
}
