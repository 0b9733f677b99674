package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain

internal class MovieBrowseMapCollector23<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Any?>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be MovieBrowseEntity lists; an empty list is forwarded as empty.
        return collector.emit((value as List<MovieBrowseEntity>).map { it.toDomain() })
    }
}
