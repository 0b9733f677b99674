package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted entity list to domain movies one-to-one, keeping order; an empty list is still
 * forwarded.
 */
private class MovieBrowseDomainCollector8(
    private val collector: FlowCollector<List<Movie>>
) : FlowCollector<List<MovieBrowseEntity>> {
    override suspend fun emit(value: List<MovieBrowseEntity>) {
        collector.emit(value.map(MovieBrowseEntity::toDomain))
    }
}
