/*
 * Forwards each value of the flow that select picks from the engine into this collector,
 * suspending until that flow completes.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun <T> FlowCollector<T>.emitActiveEngineFlowState(
    engine: PlayerEngine,
    select: (PlayerEngine) -> Flow<T>
) {
    emitAll(select(engine))
}
