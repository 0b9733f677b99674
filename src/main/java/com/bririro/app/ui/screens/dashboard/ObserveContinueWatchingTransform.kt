/*
 * Converts one continue-watching result into shelves, which emitAll sends through the receiving
 * collector. An Items result gathers the distinct content ids of items whose programId starts with
 * the series prefix. If there are none, it emits a single shelf holding the items; otherwise, each
 * repository emission for those ids yields a shelf with the series ordered by the view model. A
 * Degraded result emits one shelf with isDegraded set.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.usecase.ContinueWatchingResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class ObserveContinueWatchingTransform(
    private val viewModel: DashboardViewModel,
) {
    suspend operator fun FlowCollector<ContinueWatchingShelf>.invoke(
        result: ContinueWatchingResult,
    ) {
        emitAll(
            when (result) {
                is ContinueWatchingResult.Items -> {
                    // Distinct ids of the series referenced by the continue-watching items
                    val seriesIds = result.items
                        .asSequence()
                        .filter { it.programId.startsWith(ContinueWatchingProgram.SERIES_PROGRAM_PREFIX) }
                        .map { it.contentId }
                        .distinct()
                        .toList()

                    if (seriesIds.isEmpty()) {
                        flowOf(ContinueWatchingShelf(items = result.items))
                    } else {
                        // Distinct keeps first-appearance order, so content ids 7, 7, 3 are
                        // requested as [7, 3], and the same list drives
                        // orderedByRequestedSeriesIds.
                        viewModel.seriesRepository.getSeriesByIds(seriesIds).map { series ->
                            ContinueWatchingShelf(
                                items = result.items,
                                relatedSeries = viewModel.orderedByRequestedSeriesIds(series, seriesIds),
                            )
                        }
                    }
                }

                ContinueWatchingResult.Degraded -> flowOf(ContinueWatchingShelf(isDegraded = true))
            },
        )
    }
}
