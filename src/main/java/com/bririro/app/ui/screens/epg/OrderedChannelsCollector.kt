/*
 * Wraps a collector so that each incoming channel list is narrowed to one provider when one is
 * set, then put in order by orderedByRequestedRawIds with ids before it reaches the delegate.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel

class OrderedChannelsCollector(
    private val delegate: kotlinx.coroutines.flow.FlowCollector<List<Channel>>,
    private val providerId: Long?,
    private val ids: List<Long>
) : kotlinx.coroutines.flow.FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // A null providerId means no filtering, so the whole list goes on.
        val filtered = providerId?.let { id ->
            value.filter { it.providerId == id }
        } ?: value
        delegate.emit(filtered.orderedByRequestedRawIds(ids))
    }
}
