/*
 * Wraps a Series-list collector to collect SeriesBrowseEntity lists, mapping each one before
 * forwarding it.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesBrowseDomainCollector<T>(
    private val collector: FlowCollector<List<Series>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a List; anything else throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<SeriesBrowseEntity>
        collector.emit(
            entities.map { it.toDomain() }
        )
    }
}
