package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

class FreshPreviewMapCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(value: List<SeriesBrowseEntity>) {
        // Convert SeriesBrowseEntity to Series and emit
        val mapped = value.map { it.toDomain() } as T
        downstream.emit(mapped)
    }
}
