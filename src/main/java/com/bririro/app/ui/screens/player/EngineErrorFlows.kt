/*
 * Relays the engine's error flow, nulls included, into this collector; a collector such as
 * PlaybackErrorCollector drops the nulls and handles only real errors.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<PlayerError?>.emitEngineErrors(engine: PlayerEngine) {
    emitAll(engine.error)
}
