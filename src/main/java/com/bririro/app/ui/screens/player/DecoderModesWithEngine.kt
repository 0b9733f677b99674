package com.bririro.app.ui.screens.player

import com.bririro.domain.model.DecoderMode
import com.bririro.player.PlayerEngine

/**
 * Maps a (decoder modes Pair) upstream to (engine to (audioMode to videoMode)).
 */
internal class DecoderModesWithEngine {

    /**
     * Engine goes first; DecoderModesCollector destructures the pair in that order.
     */
    suspend operator fun invoke(
        modes: Pair<DecoderMode, DecoderMode>,
        engine: PlayerEngine
    ): Pair<PlayerEngine, Pair<DecoderMode, DecoderMode>> = engine to modes
}
