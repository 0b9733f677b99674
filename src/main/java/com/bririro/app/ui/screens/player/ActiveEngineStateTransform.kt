/*
 * Same forwarding as emitActiveEngineFlowState: select chooses a flow from the engine and emitAll
 * relays every value.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun <T> FlowCollector<T>.emitActiveEngineState(
    engine: PlayerEngine,
    select: (PlayerEngine) -> Flow<T>
) {
    emitAll(select(engine))
}
