package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.usecase.ContinueWatchingResult
import kotlinx.coroutines.flow.FlowCollector

// Forwards the playback items of each result downstream; a degraded result yields an empty list.
internal class ContinueWatchingMapCollector<T>(
    private val downstream: FlowCollector<List<PlaybackHistory>>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is not a ContinueWatchingResult,
        // whatever T is declared as.
        val items = when (val result = value as ContinueWatchingResult) {
            is ContinueWatchingResult.Items -> result.items
            ContinueWatchingResult.Degraded -> emptyList()
        }
        downstream.emit(items)
    }
}
