/*
 * Forwards each series list downstream after the view model's orderedByRequestedSeriesIds has
 * processed it against the constructor's ids, one output per emission.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Series

import kotlinx.coroutines.flow.FlowCollector

class LoadSeriesByOrderedIdsCollector<T>(
    private val downstream: FlowCollector<List<Series>>,
    private val viewModel: DashboardViewModel,
    private val ids: List<Long>,
) : FlowCollector<List<Series>> {
    override suspend fun emit(value: List<Series>) {
        downstream.emit(viewModel.orderedByRequestedSeriesIds(value, ids))
    }
}
