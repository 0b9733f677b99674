/*
 * Stores each changed connection limit on the view model, restarting playback if any channel is
 * loaded.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionLimitCollector(private val viewModel: MultiViewViewModel) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?): Unit {
        // Repeated values, including null, cause no restart.
        if (viewModel.activeProviderConnectionLimit != value) {
            viewModel.activeProviderConnectionLimit = value
            if (viewModel.multiViewManager.hasAnyChannel) {
                viewModel.restartPlaybackIfActive()
            }
        }
    }
}
