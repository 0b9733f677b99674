/*
 * Takes each emitted list of browse entities, maps it to domain movies, ranks them against a
 * search string and forwards the ranked list to the wrapped collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.util.rankSearchResults
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.FlowCollector

internal class RankedMovieBrowseCollector(
    private val collector: FlowCollector<List<Movie>>,
    private val normalizedSearch: String
) : FlowCollector<List<MovieBrowseEntity>> {
    override suspend fun emit(value: List<MovieBrowseEntity>) {
        // Ranking gets the mapped domain movies, with MovieBrowseFastFlowRankSelector as its
        // selector.
        collector.emit(
            rankSearchResults(
                value.map(MovieBrowseEntity::toDomain),
                normalizedSearch,
                MovieBrowseFastFlowRankSelector
            )
        )
    }
}
