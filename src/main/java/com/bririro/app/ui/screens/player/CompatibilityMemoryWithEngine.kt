package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

/**
 * Pairs the compatibility memory flag with the engine it applies to.
 */
internal class CompatibilityMemoryWithEngine {

    /**
     * Engine first, matching CompatibilityMemoryCollector's destructuring order.
     */
    suspend operator fun invoke(
        enabled: Boolean,
        engine: PlayerEngine
    ): Pair<PlayerEngine, Boolean> = engine to enabled
}
