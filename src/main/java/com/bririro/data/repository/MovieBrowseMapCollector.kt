package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain

internal class MovieBrowseMapCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Any?>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be MovieBrowseEntity lists; an empty list is forwarded as empty.
        // Each entity maps to one domain item, so order and size are kept.
        return collector.emit((value as List<MovieBrowseEntity>).map { it.toDomain() })
    }
}
