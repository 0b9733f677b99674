/*
 * Reacts to each audio-focus-denied signal by showing an eight-second player notice asking the
 * user to unmute and press Play.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class AudioFocusDeniedCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.showPlayerNotice("Waiting for audio \u2014 unmute device and press Play", timeoutMs = 8000L)
    }
}
