/*
 * Copies the four millisecond timeouts from each PlayerUiTimeouts onto the matching view model
 * fields, so each field always holds the latest emitted value.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class UiTimeoutsCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlayerUiTimeouts> {
    override suspend fun emit(value: PlayerUiTimeouts) {
        viewModel.playerControlsTimeoutMs = value.controlsMs
        viewModel.liveOverlayTimeoutMs = value.liveOverlayMs
        viewModel.playerNoticeTimeoutMs = value.noticeMs
        viewModel.diagnosticsTimeoutMs = value.diagnosticsMs
    }
}
