package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Re-emits every value of the engine's timeshiftState into this collector, cast unchecked to T, so
 * T must match that flow's element type.
 */
internal suspend fun <T> FlowCollector<T>.emitTimeshiftStateOf(
    engine: PlayerEngine
) {
    @Suppress("UNCHECKED_CAST")
    emitAll(
        engine.timeshiftState as Flow<T>
    )
}
