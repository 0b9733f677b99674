/*
 * Converts each emitted SeriesBrowseEntity list to Series, passes it through rankSearchResults
 * with the stored search text and SeriesBrowseRankingKeyFunction, and forwards the result
 * downstream.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.util.rankSearchResults
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesBrowseRankingCollector<T>(
    private val collector: FlowCollector<List<Series>>,
    private val normalizedSearch: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<SeriesBrowseEntity>
        collector.emit(
            rankSearchResults(
                entities.map(SeriesBrowseEntity::toDomain),
                normalizedSearch,
                SeriesBrowseRankingKeyFunction
            )
        )
    }
}
