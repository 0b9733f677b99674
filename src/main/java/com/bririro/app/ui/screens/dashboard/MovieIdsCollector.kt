/*
 * Maps each emitted favorites list to ordered movie content IDs and forwards that list to the
 * downstream collector.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

internal class MovieIdsCollector<T>(private val downstream: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val favList = value as List<Favorite>
        // Entries with a groupId are removed before sorting, and take keeps at most SHELF_LIMIT
        // IDs in MovieOrderComparator order.
        val res = favList
            .filter { it.groupId == null }
            .sortedWith(MovieOrderComparator())
            .map { it.contentId }
            .take(SHELF_LIMIT)
        downstream.emit(res)
    }
}
