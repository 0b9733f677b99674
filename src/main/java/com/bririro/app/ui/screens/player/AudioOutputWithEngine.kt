package com.bririro.app.ui.screens.player

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.player.PlayerEngine

/**
 * Pairs an audio output preference with the engine it applies to.
 */
internal class AudioOutputWithEngine {

    /**
     * Engine first, matching the order AudioOutputCollector destructures.
     */
    suspend operator fun invoke(
        preference: AudioOutputPreference,
        engine: PlayerEngine
    ): Pair<PlayerEngine, AudioOutputPreference> = engine to preference
}
