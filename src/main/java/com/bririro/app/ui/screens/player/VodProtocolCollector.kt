package com.bririro.app.ui.screens.player

import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects (engine, mode) pairs and applies them to the engine. */
internal object VodProtocolCollector : FlowCollector<Pair<PlayerEngine, VodHttpProtocolMode>> {
    override suspend fun emit(value: Pair<PlayerEngine, VodHttpProtocolMode>) {
        val (engine, mode) = value
        // Every emitted mode is applied; this stateless object keeps nothing between emissions.
        engine.setVodHttpProtocolMode(mode)
    }
}
