/*
 * Writes each emitted unwatched-episode count into UI state and leaves every other state field as
 * it is.
 */
package com.bririro.app.ui.screens.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class UnwatchedCountCollector(
    private val viewModel: SeriesDetailViewModel
) : FlowCollector<Int> {

    override suspend fun emit(count: Int) {
        viewModel._uiState.update { it.copy(unwatchedEpisodeCount = count) }
    }
}
