/*
 * Builds a now-playing map for a set of channels at a time shifted by a minute offset. Each tick
 * from the repository clock starts a fresh database query, and the newest tick always replaces the
 * previous one. Channel ids arrive pre-split into chunks; several chunks are queried separately
 * and merged, and a single chunk is queried in one call.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

class NowPlayingForChannelsTransform(
    private val repository: EpgRepositoryImpl,
    private val chunks: List<List<String>>,
    private val providerId: Long,
    private val channelIds: List<String>
) : suspend (FlowCollector<Map<String, Program>>, Int) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Map<String, Program>>, offsetMinutes: Int) {
        // The incoming value is a time offset in minutes
        val offsetMs = offsetMinutes * 60_000L
        // transformLatest cancels the running query flows whenever a new tick arrives, so only
        // queries for the current time stay live.
        collector.emitAll(
            repository.nowTicker.transformLatest { current ->
                val adj = current - offsetMs
                // A single chunk queries the full channelIds list directly rather than going
                // through combine.
                if (chunks.size == 1) {
                    emitAll(
                        repository.programDao.getNowPlayingForChannels(providerId, channelIds, adj)
                            .map { entities -> repository.mapNowPlayingByChannel(channelIds, entities, offsetMs) }
                    )
                    } else {
                        // combine waits for every chunk query to emit once, then emits a freshly
                        // merged map whenever any chunk changes.
                        val combinedFlow = combine(
                            chunks.map { ids ->
                                repository.programDao.getNowPlayingForChannels(providerId, ids, adj)
                            }
                        ) { chunkResults: Array<List<ProgramBrowseEntity>> ->
                            val flat = chunkResults.flatMap { it.toList() }
                            repository.mapNowPlayingByChannel(channelIds, flat, offsetMs)
                        }
                        emitAll(combinedFlow)
                    }
            }
        )
    }
}
