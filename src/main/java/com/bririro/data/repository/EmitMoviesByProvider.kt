package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<MovieBrowseEntity>>.emitMoviesByProvider(
    repository: MovieRepositoryImpl,
    providerId: Long,
    level: Int
) {
    // From level 3 on, user-protected titles are left out by the query
    val flow = if (level >= 3) {
        repository.movieDao.getByProviderUnprotected(providerId)
    } else {
        repository.movieDao.getByProvider(providerId)
    }
    // emitAll keeps collecting the DAO flow, so this suspends until that flow completes or is
    // cancelled.
    emitAll(flow)
}
