/*
 * Maps each emitted favorites list to ordered channel content IDs and forwards that list to the
 * downstream collector.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelIdsCollector<T>(private val downstream: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val favList = value as List<Favorite>
        // Grouped entries are dropped, and sorting runs before take, so the cap keeps the first
        // SHELF_LIMIT IDs in ChannelOrderComparator order.
        val res = favList
            .filter { it.groupId == null }
            .sortedWith(ChannelOrderComparator())
            .map { it.contentId }
            .take(SHELF_LIMIT)
        downstream.emit(res)
    }
}
