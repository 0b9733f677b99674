package com.bririro.app.ui.screens.player

import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.PlayerEngine

/**
 * Pairs a VOD HTTP protocol mode with the engine it applies to.
 */
internal class VodProtocolWithEngine {

    /**
     * Engine first, matching how VodProtocolCollector destructures the pair.
     */
    suspend operator fun invoke(
        mode: VodHttpProtocolMode,
        engine: PlayerEngine
    ): Pair<PlayerEngine, VodHttpProtocolMode> = engine to mode
}
