package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each UI state to the ids of its current live providers.
 */
internal class CurrentLiveFavoritesCollector<T>(
    private val downstream: FlowCollector<T>,
    private val model: HomeViewModel
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        // Unchecked cast: T must match what currentLiveProviderIds returns, or a mismatch surfaces
        // downstream.
        downstream.emit(model.currentLiveProviderIds(value) as T)
    }
}
