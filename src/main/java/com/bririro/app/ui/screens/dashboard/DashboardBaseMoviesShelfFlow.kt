package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one empty list, giving collectors a value for no recent movies.
 */
internal suspend fun FlowCollector<List<Movie>>.emitEmptyRecentMovies() {
    emit(emptyList())
}
