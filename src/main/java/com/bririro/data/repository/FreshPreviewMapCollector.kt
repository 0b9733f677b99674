/*
 * Collectors that map lists of browse entities to domain models before forwarding them downstream,
 * one for movies and one for series.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

class FreshPreviewMapCollector<T>(
    private val collector: FlowCollector<List<com.bririro.domain.model.Movie>>
) : FlowCollector<T> {
    /**
     * Maps element by element, keeping order and size, so an empty list is forwarded as an empty
     * list.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as List<com.bririro.data.local.entity.MovieBrowseEntity>).map(com.bririro.data.local.entity.MovieBrowseEntity::toDomain))
    }
}

class SeriesFreshPreviewMapCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(value: List<SeriesBrowseEntity>) {
        // Convert SeriesBrowseEntity to Series and emit
        val mapped = value.map { it.toDomain() } as T
        downstream.emit(mapped)
    }
}
