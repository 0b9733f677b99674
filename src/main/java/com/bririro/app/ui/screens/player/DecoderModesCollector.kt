/*
 * Records each incoming audio and video decoder mode on the view model, then applies them to the
 * paired engine unless a software-decoder retry has already happened.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.DecoderMode
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.FlowCollector

/** Collects (engine, (audioMode, videoMode)) pairs and applies decoder modes to the engine. */
internal class DecoderModesCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<Pair<PlayerEngine, Pair<DecoderMode, DecoderMode>>> {
    override suspend fun emit(value: Pair<PlayerEngine, Pair<DecoderMode, DecoderMode>>) {
        val (engine, modes) = value
        val (audioMode, videoMode) = modes
        viewModel.preferredAudioDecoderMode = audioMode
        viewModel.preferredVideoDecoderMode = videoMode
        // The modes are saved before this check, so they are kept even while a software retry
        // blocks applying them.
        if (viewModel.hasRetriedWithSoftwareDecoder) return
        engine.setDecoderModes(audioMode, videoMode)
        // Only the view model's current engine refreshes its decoder state.
        if (engine == viewModel.playerEngine) {
            viewModel.updateDecoderModes(audioMode, videoMode)
        }
    }
}
