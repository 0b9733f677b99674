/*
 * Picks the category query for one provider by level and forwards every list that query's flow
 * emits to this collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<MovieBrowseEntity>>.emitMoviesByCategory(
    repository: MovieRepositoryImpl,
    providerId: Long,
    categoryId: Long,
    level: Int
) {
    // From level 3 on, user-protected titles are left out by the query
    val flow = if (level >= 3) {
        repository.movieDao.getByCategoryUnprotected(providerId, categoryId)
    } else {
        repository.movieDao.getByCategory(providerId, categoryId)
    }
    // emitAll suspends until the chosen flow completes, so callers resume only after that.
    emitAll(flow)
}
