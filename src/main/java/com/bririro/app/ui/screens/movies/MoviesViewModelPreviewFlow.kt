/*
 * Turns catalog parameters into a stream of preview load results and restarts whenever the model's
 * preview batch size changes. A non-blank query yields one search preview, and any other query
 * forwards the full-library preview flow for the current limit.
 */
package com.bririro.app.ui.screens.movies

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<MoviesViewModel.PreviewLoadResult>.collectPreviewBatches(
    params: MovieCatalogParams,
    model: MoviesViewModel
) {
    // flatMapLatest cancels the inner flow that is still running when a new batch size arrives, so
    // only results for the latest limit reach the collector.
    emitAll(
        model._previewBatchSize.flatMapLatest { limit ->
            if (params.query.isNotBlank()) {
                flow<MoviesViewModel.PreviewLoadResult> { emitSearchPreview(model, params) }
            } else {
                flow {
                    emitAll(fullLibraryPreviewLoadFlow(params, limit, model))
                }
            }
        }
    )
}
