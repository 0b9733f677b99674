/*
 * Reorders the arguments into an engine-first Pair, the shape SubtitleStyleApplier takes.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerSubtitleStyle

internal suspend fun pairEngineAndStyle(
    style: PlayerSubtitleStyle,
    engine: PlayerEngine
): Pair<PlayerEngine, PlayerSubtitleStyle> = engine to style
