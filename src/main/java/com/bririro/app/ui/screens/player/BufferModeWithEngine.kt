package com.bririro.app.ui.screens.player

import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.player.PlayerEngine

/**
 * Pairs a buffer mode with the engine it applies to.
 */
internal class BufferModeWithEngine {

    /**
     * Engine first, matching how BufferModeCollector destructures the pair.
     */
    suspend operator fun invoke(
        mode: PlaybackBufferMode,
        engine: PlayerEngine
    ): Pair<PlayerEngine, PlaybackBufferMode> = engine to mode
}
