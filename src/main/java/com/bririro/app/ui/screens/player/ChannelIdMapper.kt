/*
 * Turns each emitted channel into its id, passing null through unchanged, and hands that id to the
 * downstream collector.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelIdMapper(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<Channel?> {
    override suspend fun emit(value: Channel?) {
        downstream.emit(value?.id)
    }
}
