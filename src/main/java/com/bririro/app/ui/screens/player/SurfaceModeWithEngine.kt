package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.player.PlayerEngine

/**
 * Pairs a surface mode with the engine it applies to.
 */
internal class SurfaceModeWithEngine {

    /**
     * Engine first, matching how SurfaceModeCollector destructures the pair.
     */
    suspend operator fun invoke(
        mode: PlayerSurfaceMode,
        engine: PlayerEngine
    ): Pair<PlayerEngine, PlayerSurfaceMode> = engine to mode
}
