/*
 * Works out the audio/video offset to use and bundles it with the raw inputs, the sync flag and
 * the engine into one snapshot for a collector to apply.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerEngine

internal fun buildAudioVideoOffsetSnapshot(
    globalOffset: Int,
    channelOffset: Int?,
    previewOffset: Int?,
    enabled: Boolean,
    engine: PlayerEngine
): AudioVideoOffsetSnapshot {
    // A preview wins over a channel override, which wins over the global value, and the result is
    // clamped to ±2000 ms; for example, preview null, channel 2500 and global 100 give 2000.
    val effectiveOffset = (previewOffset ?: channelOffset ?: globalOffset)
        .coerceIn(-2000, 2000)
    return AudioVideoOffsetSnapshot(
        globalOffsetMs = globalOffset,
        channelOverrideMs = channelOffset,
        previewOffsetMs = previewOffset,
        effectiveOffsetMs = effectiveOffset,
        engine = engine,
        enabled = enabled
    )
}
