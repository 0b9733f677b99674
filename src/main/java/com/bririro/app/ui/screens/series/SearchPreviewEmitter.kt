/*
 * Runs a one-off series search for the params' provider and query, builds a catalog snapshot from
 * the hits and emits it as a single finished preview result.
 */
package com.bririro.app.ui.screens.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class SearchPreviewEmitter(
    private val viewModel: SeriesViewModel,
    private val params: SeriesCatalogParams
) {
    suspend fun emitSearchPreview(collector: FlowCollector<SeriesViewModel.PreviewLoadResult>) {
        // first() takes only the current result list and stops collecting, so later repository
        // changes are not picked up here.
        val searchResults = viewModel.seriesRepository.searchSeries(params.providerId, params.query).first()
        // libraryCount is replaced with the hit count, so 12 matches report a library of 12,
        // whatever buildSearchCatalog had set.
        val catalogSnapshot = viewModel.buildSearchCatalog(
            series = searchResults,
            allFavorites = params.allFavorites,
            customCategories = params.customCategories,
            providerCategories = params.providerCategories,
            hiddenCategoryIds = params.hiddenCategoryIds
        ).copy(
            libraryCount = searchResults.size
        )
        // Both flags are false because search results arrive in one batch and there are no further
        // preview rows to load.
        collector.emit(
            SeriesViewModel.PreviewLoadResult(
                snapshot = catalogSnapshot,
                isLoadingPreviewRows = false,
                hasMorePreviewRows = false
            )
        )
    }
}
