/*
 * Applies each engine-and-style pair by passing the style to that engine's setSubtitleStyle; the
 * object holds no state of its own.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerSubtitleStyle
import kotlinx.coroutines.flow.FlowCollector

internal object SubtitleStyleApplier : FlowCollector<Pair<PlayerEngine, PlayerSubtitleStyle>> {
    override suspend fun emit(value: Pair<PlayerEngine, PlayerSubtitleStyle>) {
        val (engine, style) = value
        engine.setSubtitleStyle(style)
    }
}
