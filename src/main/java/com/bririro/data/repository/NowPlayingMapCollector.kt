/*
 * Maps a nullable program entity to a domain program shifted by the offset and forwards it to the
 * wrapped collector. A null entity is forwarded as null.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

class NowPlayingMapCollector<T>(
    private val collector: FlowCollector<Program?>,
    private val repository: EpgRepositoryImpl,
    private val offsetMs: Long
) : FlowCollector<ProgramBrowseEntity?> {
    override suspend fun emit(value: ProgramBrowseEntity?) {
        val p = value?.toDomain()?.let { repository.shifted(it, offsetMs) }
        collector.emit(p)
    }
}
