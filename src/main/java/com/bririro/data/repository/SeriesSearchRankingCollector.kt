/*
 * Adapts a flow of browse entities into ranked domain series: each emitted list is mapped to
 * Series, ranked against the query by name, then forwarded as one list.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.util.rankSearchResults
import com.bririro.domain.model.Series

import kotlinx.coroutines.flow.FlowCollector

internal class SeriesSearchRankingCollector(
    private val collector: FlowCollector<List<Series>>,
    private val query: String
) : FlowCollector<List<SeriesBrowseEntity>> {
    override suspend fun emit(value: List<SeriesBrowseEntity>) {
        collector.emit(rankSearchResults(value.map { it.toDomain() }, query) { it.name })
    }
}
