/*
 * Launches a coroutine in the receiver scope that collects up to 20 movie continue-watching
 * entries for the provider and passes each emitted list to updateContinueWatching.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Provider
import com.bririro.domain.usecase.ContinueWatchingScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchContinueWatching(
    viewModel: MoviesViewModel,
    provider: Provider
) {
    launch {
        viewModel
            .getContinueWatching(
                providerId = provider.id,
                limit = 20,
                scope = ContinueWatchingScope.MOVIES
            )
            .collect { entries ->
                viewModel.updateContinueWatching(entries)
            }
    }
}
