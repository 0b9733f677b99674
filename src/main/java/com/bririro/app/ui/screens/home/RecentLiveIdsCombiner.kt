/*
 * Merges several playback-history lists into one list of at most limit live ids, with the most
 * recently watched first.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLiveIdsCombiner(
    private val limit: Int
) {
    suspend fun FlowCollector<List<Long>>.combineRecentLiveIds(
        playbackHistory: Array<List<PlaybackHistory>>
    ) {
        // Sorting comes before distinctBy so each key keeps its newest entry: A@5, B@9, A@7
        // becomes B@9, A@7, and limit 1 gives only B's id.
        val liveIds = playbackHistory
            .toList()
            .flatten()
            .asSequence()
            .filter(::isRecentLiveCandidate)
            .sortedByDescending { it.lastWatchedAt }
            .distinctBy(::recentLiveDistinctKey)
            .map(::recentLiveIdOf)
            .take(limit)
            .toList()

        // The list is emitted once per call, even when it is empty.
        emit(liveIds)
    }
}
