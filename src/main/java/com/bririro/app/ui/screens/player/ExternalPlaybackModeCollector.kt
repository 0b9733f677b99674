/*
 * On each emitted ExternalPlaybackMode, assigns a fresh PlayerPreferencesUiState built from that
 * mode alone, rather than copying the previous state and changing one field.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ExternalPlaybackMode

import kotlinx.coroutines.flow.FlowCollector

internal class ExternalPlaybackModeCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<ExternalPlaybackMode> {
    override suspend fun emit(value: ExternalPlaybackMode) {
        viewModel._playerPreferencesUiState.value = PlayerPreferencesUiState(
            externalPlaybackMode = value
        )
    }
}
