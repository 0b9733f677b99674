/*
 * Forwards each channel list it receives to the downstream collector after passing it through
 * orderedByRequestedRawIds with the ids given at construction.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.app.ui.model.orderedByRequestedRawIds
import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.FlowCollector

class LoadChannelsByOrderedIdsCollector<T>(
    private val downstream: FlowCollector<List<Channel>>,
    private val ids: List<Long>,
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        downstream.emit(
            value.orderedByRequestedRawIds(ids)
        )
    }
}
