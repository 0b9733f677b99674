/*
 * Launches a coroutine in the caller's scope that collects getContinueWatching for the provider in
 * series scope; each emission replaces _continueWatching, minus entries without a seriesId.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Provider
import com.bririro.domain.usecase.ContinueWatchingScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SeriesViewModel.launchSeriesContinueWatching(scope: CoroutineScope, provider: Provider) {
    scope.launch {
        getContinueWatching(
            provider.id,
            20,
            ContinueWatchingScope.SERIES
        ).collect {
            _continueWatching.value = it.filter { it.seriesId != null }
        }
    }
}
