/*
 * Collects provider lists into HomeViewModel's shared UI state, replacing the stored providers and
 * pruning live source options on each emission.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.ActiveLiveSourceOption
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Reacts to new provider lists: keeps provider-source options only when their provider exists and is M3U. */
internal class LiveSourceOptionsUpdater(private val model: HomeViewModel) : FlowCollector<List<Provider>> {
    override suspend fun emit(providers: List<Provider>) {
        // update applies this atomically; a provider option stays only if its id matches an M3U
        // provider in the new list, so an unknown id gives null and drops it, while combined M3U
        // options always stay.
        model._uiState.update { state ->
            state.copy(
                providers = providers,
                liveSourceOptions = state.liveSourceOptions.filter { option: ActiveLiveSourceOption ->
                    when (val source = option.source) {
                        is ActiveLiveSource.ProviderSource ->
                            providers.firstOrNull { it.id == source.providerId }?.type == ProviderType.M3U
                        is ActiveLiveSource.CombinedM3uSource -> true
                    }
                }
            )
        }
    }
}
