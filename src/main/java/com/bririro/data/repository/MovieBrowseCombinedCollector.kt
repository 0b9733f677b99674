package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.FlowCollector

/** Maps each filtered list of browse entities to domain movies before passing it downstream. */
private class MovieBrowseCombinedCollector(private val downstream: FlowCollector<List<Movie>>) :
    FlowCollector<List<MovieBrowseEntity>> {
    /**
     * Mapping keeps list order and size; an empty filtered list is still forwarded downstream.
     */
    override suspend fun emit(value: List<MovieBrowseEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
