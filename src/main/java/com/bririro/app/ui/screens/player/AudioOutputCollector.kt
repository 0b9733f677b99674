package com.bririro.app.ui.screens.player

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects (engine, preference) pairs and applies them to the engine. */
internal object AudioOutputCollector : FlowCollector<Pair<PlayerEngine, AudioOutputPreference>> {
    override suspend fun emit(value: Pair<PlayerEngine, AudioOutputPreference>) {
        val (engine, preference) = value
        // Keeps no state, so one shared object can serve every collection; each preference is
        // applied unfiltered.
        engine.setAudioOutputPreference(preference)
    }
}
