/*
 * Groups millisecond audio/video offsets with a player engine and an enabled flag.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

/**
 * Only the channel override and preview offsets may be null; the others always hold values.
 */
data class AudioVideoOffsetSnapshot(
    val globalOffsetMs: Int,
    val channelOverrideMs: Int?,
    val previewOffsetMs: Int?,
    val effectiveOffsetMs: Int,
    val engine: PlayerEngine,
    val enabled: Boolean
)
