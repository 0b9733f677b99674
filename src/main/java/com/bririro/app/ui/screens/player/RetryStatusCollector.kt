/*
 * Shows a retry notice for each non-null retry status; null values are dropped without touching
 * the view model.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerRetryStatus
import kotlinx.coroutines.flow.FlowCollector

internal class RetryStatusCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlayerRetryStatus?> {
    override suspend fun emit(value: PlayerRetryStatus?) {
        value?.let { viewModel.showRetryNotice(it) }
    }
}
