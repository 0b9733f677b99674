/*
 * Swaps the parameter order to put the engine first, the pair shape FastRetryEnabler destructures.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

internal fun pairFastRetryState(
    enabled: Boolean,
    engine: PlayerEngine
): Pair<PlayerEngine, Boolean> = engine to enabled
