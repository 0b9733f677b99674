/*
 * Narrows a list of live-source options to the M3U ones and stores the result as liveSourceOptions
 * in the view model's UI state.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.ActiveLiveSourceOption
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.filterM3uSourceOptions(options: List<ActiveLiveSourceOption>) {
    _uiState.update { state ->
        state.copy(
            liveSourceOptions = options.filter { option ->
                when (val source = option.source) {
                    is ActiveLiveSource.ProviderSource -> {
                        // A provider option stays only if some provider in allProviders, read from
                        // the state being updated, has its id and type M3U; an unknown id gives
                        // null and drops the option, while combined M3U options always stay.
                        val provider = state.allProviders.find { it.id == source.providerId }
                        provider?.type == ProviderType.M3U
                    }
                    is ActiveLiveSource.CombinedM3uSource -> true
                }
            }
        )
    }
}
