/*
 * Bridges a flow collector into a channelFlow producer scope, sending each emitted preview map
 * into its channel.
 */
package com.bririro.data.repository

import com.bririro.domain.model.Series

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewSender<T>(
    private val channelFlowScope: ProducerScope<Map<Long, List<Series>>>
) : FlowCollector<Map<Long, List<Series>>> {
    override suspend fun emit(value: Map<Long, List<Series>>) {
        // send suspends while the channel cannot accept, so emission waits for the consumer.
        channelFlowScope.send(value)
    }
}
