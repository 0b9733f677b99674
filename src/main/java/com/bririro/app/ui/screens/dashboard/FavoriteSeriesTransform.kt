/*
 * Turns a list of series IDs into the view model's series flow for those IDs and relays every
 * value that flow emits to the collector.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class FavoriteSeriesTransform(private val viewModel: DashboardViewModel) {
    suspend fun invoke(collector: FlowCollector<Any?>, ids: Any?) {
        val source = viewModel.loadSeriesByOrderedIds(ids as List<Long>)
        collector.emitAll(source)
    }
}
