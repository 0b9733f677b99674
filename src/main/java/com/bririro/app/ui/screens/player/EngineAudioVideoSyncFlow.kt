/*
 * Relays each value of the engine's audio/video sync-enabled flow into this collector, and emitAll
 * suspends for as long as that flow runs.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<Boolean>.emitEngineAudioVideoSync(engine: PlayerEngine) {
    emitAll(engine.audioVideoSyncEnabled)
}
