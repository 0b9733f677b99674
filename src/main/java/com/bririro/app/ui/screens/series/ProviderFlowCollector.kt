/*
 * Restarts the series detail load whenever the active provider changes. Each emission resets state
 * to a fresh loading state, and a non-null provider gets a new load job in the given scope.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProviderFlowCollector(
    private val viewModel: SeriesDetailViewModel,
    private val scope: CoroutineScope
) : FlowCollector<Provider?> {

    override suspend fun emit(provider: Provider?) {
        // Cancel the previous provider's load so it cannot later write stale results over the new
        // state.
        viewModel.providerDetailJob?.cancel()
        viewModel._uiState.value = SeriesDetailUiState(isLoading = true)
        if (provider == null) {
            viewModel._uiState.update { it.copy(isLoading = false, error = "No active provider") }
            return
        }
        viewModel.providerDetailJob =
            scope.launch {
                val effectiveProviderId = viewModel.resolveEffectiveProviderId(provider.id)
                viewModel.loadSeriesDetailsForProvider(effectiveProviderId, viewModel.seriesId)
            }
    }
}
