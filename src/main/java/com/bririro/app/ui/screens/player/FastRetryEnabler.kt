/*
 * A stateless collector that unpacks each engine/flag pair and switches fast retry on transient
 * failures on or off for that engine.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal object FastRetryEnabler : FlowCollector<Pair<PlayerEngine, Boolean>> {
    override suspend fun emit(value: Pair<PlayerEngine, Boolean>) {
        val (engine, enabled) = value
        engine.setFastRetryOnTransientFailures(enabled)
    }
}
