package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects (engine, enabled) pairs and applies them to the engine. */
internal object CompatibilityMemoryCollector : FlowCollector<Pair<PlayerEngine, Boolean>> {
    override suspend fun emit(value: Pair<PlayerEngine, Boolean>) {
        val (engine, enabled) = value
        // Stateless, so one shared object can collect for any engine; each flag is applied
        // unfiltered.
        engine.setCompatibilityMemoryEnabled(enabled)
    }
}
