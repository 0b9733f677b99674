package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects (engine, mode) pairs and applies them to the engine. */
internal object BufferModeCollector : FlowCollector<Pair<PlayerEngine, PlaybackBufferMode>> {
    override suspend fun emit(value: Pair<PlayerEngine, PlaybackBufferMode>) {
        val (engine, mode) = value
        // No deduplication here: every emitted mode is passed to setPlaybackBufferMode.
        engine.setPlaybackBufferMode(mode)
    }
}
