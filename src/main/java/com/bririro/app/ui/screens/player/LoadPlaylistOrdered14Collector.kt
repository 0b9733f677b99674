package com.bririro.app.ui.screens.player

import com.bririro.app.ui.model.orderedByRequestedRawIds
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LoadPlaylistOrdered14Collector<T>(
    private val downstream: FlowCollector<Any?>,
    private val ids: List<Long>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Only the List part of this cast is checked at runtime; Channel elements are erased.
        val list = value as List<com.bririro.domain.model.Channel>
        downstream.emit(list.orderedByRequestedRawIds(ids))
    }
}
