/*
 * Does the same as the now-and-next transform, but for the single program now playing. Each minute
 * offset becomes milliseconds, and a now-playing lookup is rerun on every clock tick.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

internal class GetNowPlayingFlatMapLatest(
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelId: String,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Any?>,
        offsetMinutes: Any?,
    ) {
        // An Int times a Long is computed as a Long, so large offsets do not overflow Int.
        val offsetMs = (offsetMinutes as Number).toInt() * 60_000L
        // Restart the lookup on every tick of the clock
        val downstream = repository.nowTicker.transformLatest(
            NowPlayingOffsetFlatMapLatest(repository, providerId, channelId, offsetMs)
        )

        collector.emitAll(downstream)
    }
}
