/*
 * Stores each new TimeshiftConfig on the view model, copies its enabled flag and depth into the
 * timeshift UI state, then asks the view model to start live timeshift.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.timeshift.TimeshiftConfig

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TimeshiftConfigCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<TimeshiftConfig> {
        override suspend fun emit(value: TimeshiftConfig) {
            viewModel.timeshiftConfig = value
            viewModel._timeshiftUiState.update {
                it.copy(
                    enabled = value.enabled,
                    depthMs = value.depthMs
                )
            }
            // Called last, so the new config and UI state are already stored.
            viewModel.maybeStartLiveTimeshift()
        }
    }
