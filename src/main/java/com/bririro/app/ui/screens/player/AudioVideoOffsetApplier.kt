package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AudioVideoOffsetApplier(
    private val viewModel: PlayerViewModel
) : FlowCollector<AudioVideoOffsetSnapshot> {
    override suspend fun emit(snapshot: AudioVideoOffsetSnapshot) {
        // The UI state is published first and keeps the offset being set. The engine and
        // diagnostics then receive that clamped offset while sync is on, and 0 while it is off.
        viewModel._audioVideoOffsetUiState.value = PlayerAudioVideoOffsetUiState(
            globalOffsetMs = snapshot.globalOffsetMs,
            channelOverrideMs = snapshot.channelOverrideMs,
            previewOffsetMs = snapshot.previewOffsetMs,
            effectiveOffsetMs = snapshot.effectiveOffsetMs
        )
        val appliedOffsetMs = if (snapshot.enabled) snapshot.effectiveOffsetMs else 0
        snapshot.engine.setAudioVideoOffsetMs(appliedOffsetMs)
        viewModel._playerDiagnostics.update { it.copy(effectiveOffsetMs = appliedOffsetMs) }
    }
}
