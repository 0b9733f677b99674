/*
 * Lets upstream code emit lists of browse entities into a collector that expects domain series,
 * converting each list before passing it on.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.FlowCollector

private class SeriesMapCollector<T>(
    private val collector: FlowCollector<List<Series>>
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(value: List<SeriesBrowseEntity>) {
        // The order and size of the list are kept, and an empty list is still forwarded as an
        // empty series list.
        collector.emit(value.map { it.toDomain() })
    }
}
