/*
 * Maps each emitted list of favorites to its content ids, sorted by FavoritePositionOrder, without
 * any provider filtering.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

class ObserveCombinedLiveIdsCollector<T>(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val list = value as List<Favorite>
        downstream.emit(list.sortedWith(FavoritePositionOrder()).map { it.contentId })
    }
}
