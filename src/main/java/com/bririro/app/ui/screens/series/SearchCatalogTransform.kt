/*
 * Restarts the search preview for one set of catalog params each time the preview batch size
 * emits.
 */
package com.bririro.app.ui.screens.series

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

internal class SearchCatalogTransform(
    private val viewModel: SeriesViewModel,
) {
    suspend fun FlowCollector<SeriesViewModel.PreviewLoadResult?>.transformSearch(params: SeriesCatalogParams) {
                            // transformLatest cancels the running SearchPreviewTransform as soon
                            // as a newer batch size arrives and starts a new one for that size.
                            emitAll(
                                viewModel._previewBatchSize.transformLatest { batchSize ->
                                    SearchPreviewTransform(params, batchSize, viewModel).invoke(this)
                                }
                            )
    }
}
