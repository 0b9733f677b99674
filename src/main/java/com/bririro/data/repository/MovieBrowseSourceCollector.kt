package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list of browse entities to domain movies before passing it downstream. */
private class MovieBrowseSourceCollector(private val downstream: FlowCollector<List<Movie>>) :
    FlowCollector<List<MovieBrowseEntity>> {
    /**
     * An empty list is still forwarded, so downstream sees every emission, even when nothing
     * matched.
     */
    override suspend fun emit(value: List<MovieBrowseEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
