package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects a (engine, mode) pair and applies the surface mode to the engine. */
internal class SurfaceModeCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<Pair<PlayerEngine, PlayerSurfaceMode>> {
    override suspend fun emit(value: Pair<PlayerEngine, PlayerSurfaceMode>) {
        val (engine, mode) = value
        // The preference is stored before the engine call, so it is kept even if setSurfaceMode
        // throws.
        viewModel.preferredSurfaceMode = mode
        engine.setSurfaceMode(mode)
    }
}
