/*
 * Turns each emitted list of browse rows into domain programs, shifts them by a fixed offset,
 * ranks them by title against the query and forwards the result downstream.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.util.rankSearchResults
import kotlinx.coroutines.flow.FlowCollector

class SearchProgramsMapCollector(
    private val downstream: FlowCollector<Any?>,
    private val normalizedQuery: String,
    private val repository: EpgRepositoryImpl,
    private val offsetMs: Long
) : FlowCollector<List<ProgramBrowseEntity>> {
    override suspend fun emit(value: List<ProgramBrowseEntity>) {
        val mapped = value.map { repository.shifted(it.toDomain(), offsetMs) }
            .rankSearchResults(normalizedQuery) { it.title }
        // Each upstream list produces exactly one downstream emission, even when the list is
        // empty.
        downstream.emit(mapped)
    }
}
