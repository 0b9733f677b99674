/*
 * Adapts a flow of program lists into a flow of per-channel now-playing maps. Each list is turned
 * into a map by the repository and forwarded to the wrapped collector.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

class ChannelNowPlayingMapCollector<T>(
    private val collector: FlowCollector<Map<String, Program>>,
    private val repository: EpgRepositoryImpl,
    private val channelIds: List<String>,
    private val offsetMs: Long
) : FlowCollector<List<ProgramBrowseEntity>> {
    override suspend fun emit(value: List<ProgramBrowseEntity>) {
        // Emit suspends until the downstream collector has handled the map, so backpressure
        // reaches the source list flow.
        collector.emit(repository.mapNowPlayingByChannel(channelIds, value, offsetMs))
    }
}
