/*
 * Suspending two-argument function that pairs the audio and video decoder modes, in that order,
 * into one Pair value.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.DecoderMode

internal class DecoderModePairCombiner : suspend (DecoderMode, DecoderMode) -> Pair<DecoderMode, DecoderMode> {
    override suspend fun invoke(
        audioMode: DecoderMode,
        videoMode: DecoderMode
    ) = audioMode to videoMode
}
