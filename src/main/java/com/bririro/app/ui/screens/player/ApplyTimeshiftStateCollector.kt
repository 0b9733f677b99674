/*
 * Forwards each LiveTimeshiftState emitted by the flow it collects straight to the view model's
 * applyTimeshiftState, one value per emission.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.timeshift.LiveTimeshiftState

import kotlinx.coroutines.flow.FlowCollector

internal class ApplyTimeshiftStateCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<LiveTimeshiftState> {
    override suspend fun emit(value: LiveTimeshiftState) {
        viewModel.applyTimeshiftState(value)
    }
}
