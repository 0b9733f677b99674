package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of browse entities to domain models and passes it downstream.
 */
class MapCollector(private val downstream: FlowCollector<List<*>>) : FlowCollector<List<MovieBrowseEntity>> {
    override suspend fun emit(value: List<MovieBrowseEntity>) {
        // Each emission is mapped in full, so an empty list is still forwarded downstream as
        // empty.
        downstream.emit(value.map { it.toDomain() })
    }
}
