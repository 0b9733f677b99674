/*
 * Given an offset in minutes, queries programs matching the escaped text as a "%…%" LIKE pattern
 * within a time window moved back by that offset. Each result list is then shifted by the same
 * offset, ranked by title and emitted.
 */
package com.bririro.data.repository

import com.bririro.data.mapper.toDomain
import com.bririro.data.util.rankSearchResults
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

class SearchProgramsTransformLatest(private val repository: EpgRepositoryImpl, private val providerId: Long, private val escaped: String, private val startTime: Long, private val endTime: Long, private val categoryId: Long?, private val limit: Int, private val normalizedQuery: String) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, offset: Any?) {
        // The emitted offset is in minutes
        val offsetMs = (offset as Number).toInt() * 60_000L
        collector.emitAll(
            repository.programDao.searchPrograms(
                providerId = providerId,
                pattern = "%${escaped}%",
                startTime = startTime - offsetMs,
                endTime = endTime - offsetMs,
                categoryId = categoryId,
                limit = limit
            ).map { entities ->
                entities.map { repository.shifted(it.toDomain(), offsetMs) }
                    .rankSearchResults(normalizedQuery) { it.title }
            }
        )
    }
}
