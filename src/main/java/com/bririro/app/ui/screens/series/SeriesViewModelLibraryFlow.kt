/*
 * Feeds the collector a stream of SeriesLibraryLensDependencies for one provider, combined from
 * its series favorites, recent playback history and the top-rated and fresh previews.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun SeriesViewModel.transformSeriesLibraryFlow(
    collector: FlowCollector<SeriesLibraryLensDependencies>,
    provider: Provider
) {
    // combine emits nothing until all four flows have emitted, then rebuilds the snapshot whenever
    // any one changes, reusing the others' latest values.
    val dependenciesFlow = combine(
        favoriteRepository.getAllFavorites(provider.id, ContentType.SERIES),
        playbackHistoryRepository.getRecentlyWatchedByProvider(provider.id, 24),
        seriesRepository.getTopRatedPreview(provider.id, 18),
        seriesRepository.getFreshPreview(provider.id, 18)
    ) { allFavorites, history, topRated, fresh ->
        SeriesLibraryLensDependencies(
            providerId = provider.id,
            allFavorites = allFavorites,
            history = history,
            topRated = topRated,
            fresh = fresh
        )
    }
    collector.emitAll(dependenciesFlow)
}
