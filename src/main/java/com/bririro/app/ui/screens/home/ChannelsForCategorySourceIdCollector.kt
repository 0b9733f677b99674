package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that extracts the selected combined source provider id from HomeUiState.
 */
internal class ChannelsForCategorySourceIdCollector<T>(
    private val downstream: FlowCollector<Long?>,
) : FlowCollector<T> {
    /**
     * Upstream must emit HomeUiState, or the cast throws ClassCastException.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as HomeUiState).selectedCombinedSourceProviderId)
    }
}
