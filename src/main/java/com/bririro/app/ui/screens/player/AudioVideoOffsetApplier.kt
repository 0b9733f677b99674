package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AudioVideoOffsetApplier(
    private val viewModel: PlayerViewModel
) : FlowCollector<AudioVideoOffsetSnapshot> {
    override suspend fun emit(snapshot: AudioVideoOffsetSnapshot) {
        // The UI state is published first. The engine and diagnostics then receive the same
        // clamped effective offset, so all three stay in agreement.
        viewModel._audioVideoOffsetUiState.value = PlayerAudioVideoOffsetUiState(
            globalOffsetMs = snapshot.globalOffsetMs,
            channelOverrideMs = snapshot.channelOverrideMs,
            previewOffsetMs = snapshot.previewOffsetMs,
            effectiveOffsetMs = snapshot.effectiveOffsetMs
        )
        snapshot.engine.setAudioVideoOffsetMs(snapshot.effectiveOffsetMs)
        viewModel._playerDiagnostics.update { it.copy(effectiveOffsetMs = snapshot.effectiveOffsetMs) }
    }
}
