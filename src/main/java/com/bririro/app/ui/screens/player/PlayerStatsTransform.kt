package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerStats
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Flow transform that forwards every [PlayerStats] emission from the given engine.
 */
internal class PlayerStatsTransform :
    suspend (FlowCollector<PlayerStats>, PlayerEngine) -> Unit {

    override suspend fun invoke(collector: FlowCollector<PlayerStats>, engine: PlayerEngine) {
        // emitAll collects engine.playerStats fully, so this returns only when that flow completes
        // or collection is cancelled.
        collector.emitAll(engine.playerStats)
    }
}
