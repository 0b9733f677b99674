package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted channel to its id, or to null when there is no channel
 * or the id is not positive.
 */
internal class ChannelIdMapCollector<T>(
    private val collector: FlowCollector<Long?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-null value that is not a Channel throws ClassCastException; null maps to null.
        val channel = value as Channel?
        val id = channel?.id?.takeIf { it > 0L }
        collector.emit(id)
    }
}
