/*
 * Reduces each emitted UI state to the list of provider ids it refers to and forwards that list to
 * the wrapped collector.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class ProviderIdsMapper(private val collector: FlowCollector<List<Long>>) : FlowCollector<HomeUiState> {
    override suspend fun emit(state: HomeUiState) {
        // A combined source contributes only its enabled members
        val providerIds = if (state.isCombinedLiveSource) {
            state.currentCombinedProfileMembers
                .filter { it.enabled }
                .map { it.providerId }
        } else {
            // With no provider set, the list is empty; otherwise it holds just that provider's id.
            state.provider?.id?.let { listOf(it) }.orEmpty()
        }
        collector.emit(providerIds)
    }
}
