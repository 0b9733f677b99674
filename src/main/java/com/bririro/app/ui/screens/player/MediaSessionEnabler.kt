/*
 * A stateless collector that unpacks each engine/flag pair and switches the media session on or
 * off for that engine.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

internal object MediaSessionEnabler : FlowCollector<Pair<PlayerEngine, Boolean>> {
    override suspend fun emit(value: Pair<PlayerEngine, Boolean>) {
        val (engine, enabled) = value
        engine.setMediaSessionEnabled(enabled)
    }
}
