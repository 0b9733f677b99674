/*
 * Turns a minute offset into a stream of now-and-next program pairs for one channel. On each tick
 * of the repository clock it starts a fresh offset-specific lookup and forwards what that lookup
 * emits.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

internal class GetNowAndNextFlatMapLatest(
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelId: String,
) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Any?>,
        offsetMinutes: Any?,
    ) {
        // Example: 90 minutes gives 5,400,000 ms. A value that is not a Number fails the cast.
        val offsetMs = (offsetMinutes as Number).toInt() * 60_000L
        // Restart the lookup on every tick of the clock
        val downstream = repository.nowTicker.transformLatest(
            GetNowAndNextOffsetFlatMapLatest(offsetMs, repository, providerId, channelId)
        )
        collector.emitAll(downstream)
    }
}
