package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wraps [upstream] and sorts each emitted list by channel name. */
class HiddenChannelsLiveTvMapFlow(
    private val upstream: Flow<List<Channel>>,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // Each collect starts its own upstream collection, and every emitted list is sorted first.
        upstream.collect(HiddenChannelsLiveTvMapCollector(collector))
    }
}
