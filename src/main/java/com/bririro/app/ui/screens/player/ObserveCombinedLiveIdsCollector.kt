package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

class ObserveCombinedLiveIdsCollector<T>(
    private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<Any?>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val list = value as List<Favorite>
        // sortedWith is stable and returns a new list; only contentIds go downstream.
        val list1 = list.sortedWith(FavoritePositionOrder())
        val list2 = list1.map { it.contentId }
        unsafeFlow.emit(list2)
    }
}
