package com.bririro.app.ui.screens.player

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null providerId keeps channels from every provider. The ids stay untyped when passed to
 * orderedByRequestedRawIds.
 */
internal class LiveChannelsByOrderedIdsCollector(
    private val collector: FlowCollector<List<Channel>>,
    private val providerId: Long?,
    private val ids: List<*>
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // Only keep channels of the given provider, if any, then order them as requested.
        collector.emit((providerId?.let { expectedProviderId ->
            value.filter { channel -> channel.providerId == expectedProviderId }
        } ?: value).orderedByRequestedRawIds(ids))
    }
}
