/*
 * Handles one clock tick for the now-playing lookup. It queries the channel at the real time minus
 * the offset and maps the rows through NowPlayingMapFlow with that offset before forwarding them.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class NowPlayingOffsetFlatMapLatest(
        private val repository: EpgRepositoryImpl,
        private val providerId: Long,
        private val channelId: String,
        private val offsetMs: Long,
    ) : suspend (FlowCollector<Any?>, Any?) -> Unit {
        override suspend fun invoke(collector: FlowCollector<Any?>, realNowAny: Any?) {
            val realNow = (realNowAny as Number).toLong()
            // Example: a 15-minute offset queries at the real time minus 900,000 ms.
            val flow = repository.programDao
                .getNowPlaying(providerId, channelId, realNow - offsetMs)
                .let { source -> NowPlayingMapFlow(source, repository, offsetMs) }
            collector.emitAll(flow)
        }
    }
