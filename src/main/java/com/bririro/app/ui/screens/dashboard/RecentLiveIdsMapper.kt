/*
 * Wraps a downstream collector so that each emitted history list is forwarded as distinct live
 * content ids, ordered by LiveHistoryDescendingComparator and capped at limit.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLiveIdsMapper<T>(
    private val downstream: FlowCollector<Any?>,
    private val limit: Int
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List part of the cast is checked at runtime, so a non-list value throws
        // ClassCastException here.
        downstream.emit(
            @Suppress("UNCHECKED_CAST")
            (value as List<PlaybackHistory>)
                .filter { it.contentType == ContentType.LIVE }
                .sortedWith(LiveHistoryDescendingComparator())
                .distinctBy { it.contentId }
                .map { it.contentId }
                .take(limit)
        )
    }
}
