package com.bririro.app.ui.screens.player

import com.bririro.app.ui.model.orderedByRequestedRawIds
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LoadPlaylistOrderedChannelsCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val ids: List<Long>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Only List is checked here at runtime; a Channel mismatch fails later, on element access.
        // Only the List part of this cast is checked at runtime; Channel elements are erased.
        val list = value as List<com.bririro.domain.model.Channel>
        downstream.emit(list.orderedByRequestedRawIds(ids))
    }
}
