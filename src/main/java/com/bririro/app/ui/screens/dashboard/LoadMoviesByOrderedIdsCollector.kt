/*
 * Forwards each movie list downstream after the view model's orderedByRequestedMovieIds has
 * processed it against the ids supplied at construction, one output per emission.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie

import kotlinx.coroutines.flow.FlowCollector

class LoadMoviesByOrderedIdsCollector<T>(
    private val downstream: FlowCollector<List<Movie>>,
    private val viewModel: DashboardViewModel,
    private val ids: List<Long>,
) : FlowCollector<List<Movie>> {
    override suspend fun emit(value: List<Movie>) {
        downstream.emit(viewModel.orderedByRequestedMovieIds(value, ids))
    }
}
