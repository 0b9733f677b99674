/*
 * Relays the engine's nullable retryStatus flow into this collector, nulls included, until that
 * flow completes.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerRetryStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<PlayerRetryStatus?>.emitRetryStatus(engine: PlayerEngine) {
    emitAll(engine.retryStatus)
}
