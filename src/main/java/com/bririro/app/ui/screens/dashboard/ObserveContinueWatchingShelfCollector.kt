/*
 * Builds one continue-watching shelf for each series list received, pairing the fixed result's
 * items with the list as processed by orderedByRequestedSeriesIds over seriesIds.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Series
import com.bririro.domain.usecase.ContinueWatchingResult

import kotlinx.coroutines.flow.FlowCollector

class ObserveContinueWatchingShelfCollector<T>(
    private val downstream: FlowCollector<ContinueWatchingShelf>,
    private val result: ContinueWatchingResult,
    private val viewModel: DashboardViewModel,
    private val seriesIds: List<Long>,
) : FlowCollector<List<Series>> {
    override suspend fun emit(value: List<Series>) {
        downstream.emit(
            ContinueWatchingShelf(
                items = (result as ContinueWatchingResult.Items).items,
                relatedSeries = viewModel.orderedByRequestedSeriesIds(value, seriesIds),
            )
        )
    }
}
