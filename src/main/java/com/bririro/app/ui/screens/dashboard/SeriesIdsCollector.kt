/*
 * Maps each emitted favorites list to ordered series content IDs and forwards that list to the
 * downstream collector.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesIdsCollector<T>(private val downstream: FlowCollector<Any?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val favList = value as List<Favorite>
        // A filtered list shorter than SHELF_LIMIT passes through whole; a longer one keeps only
        // its first SHELF_LIMIT IDs in SeriesOrderComparator order.
        val res = favList
            .filter { it.groupId == null }
            .sortedWith(SeriesOrderComparator())
            .map { it.contentId }
            .take(SHELF_LIMIT)
        downstream.emit(res)
    }
}
