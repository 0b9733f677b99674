/*
 * Converts each emitted list of program rows for several channels into domain programs run through
 * the repository's shifted with offsetMs.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramsForChannelsMapCollector(
    private val downstream: FlowCollector<Any?>,
    private val repository: EpgRepositoryImpl,
    private val offsetMs: Long,
) : FlowCollector<List<ProgramBrowseEntity>> {
    override suspend fun emit(value: List<ProgramBrowseEntity>) {
        // Mapping keeps the order in which the DAO returned the rows.
        downstream.emit(value.map { row ->
            repository.shifted(row.toDomain(), offsetMs)
        })
    }
}
