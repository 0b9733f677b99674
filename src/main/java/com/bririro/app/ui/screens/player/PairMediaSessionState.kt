/*
 * Swaps the parameter order to put the engine first, the pair shape MediaSessionEnabler
 * destructures.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

internal fun pairMediaSessionState(
    enabled: Boolean,
    engine: PlayerEngine
): Pair<PlayerEngine, Boolean> = engine to enabled
