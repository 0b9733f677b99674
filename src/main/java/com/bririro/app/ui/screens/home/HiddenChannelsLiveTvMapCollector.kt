package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.FlowCollector

/** Collector that sorts emitted channels by name and forwards them. */
class HiddenChannelsLiveTvMapCollector(
    private val collector: FlowCollector<List<Channel>>,
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // sortedWith is stable, so channels with equal names keep their upstream order.
        collector.emit(value.sortedWith(ChannelNameComparator()))
    }
}
