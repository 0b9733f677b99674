/*
 * Wraps a downstream collector and, before forwarding each emitted channel list, reorders it to
 * follow the fixed requested id list.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsByOrderedIdsCollector(
    private val downstream: FlowCollector<List<Channel>>,
    private val ids: List<Long>
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        downstream.emit(value.orderedByRequestedRawIds(ids))
    }
}
