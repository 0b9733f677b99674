/*
 * Flattens an array of per-chunk program lists into one list and emits the repository's
 * per-channel now-playing map for the fixed channel ids and offset, once per array received.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

class ChannelNowPlayingCombineCollector(
    private val repository: EpgRepositoryImpl,
    private val channelIds: List<String>,
    private val offsetMs: Long
) : suspend (FlowCollector<Map<String, Program>>, Array<List<ProgramBrowseEntity>>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Map<String, Program>>,
        arrayOfLists: Array<List<ProgramBrowseEntity>>
    ) {
        // Entities keep array order, so programs from earlier chunks come first in the list handed
        // to the mapper.
        val flatList = arrayOfLists.flatMap { it.toList() }
        collector.emit(repository.mapNowPlayingByChannel(channelIds, flatList, offsetMs))
    }
}
