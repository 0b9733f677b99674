/*
 * Relays the engine's audioFocusDenied flow into this collector until that flow completes.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Unit>.emitAudioFocusDenied(engine: PlayerEngine) {
    emitAll(engine.audioFocusDenied)
}
