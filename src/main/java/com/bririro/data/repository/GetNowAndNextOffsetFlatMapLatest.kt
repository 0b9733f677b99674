/*
 * Handles one clock tick. It shifts the real time back by the offset, queries the channel's
 * programs around that shifted time, and maps the rows into a now-and-next pair before forwarding
 * it.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class GetNowAndNextOffsetFlatMapLatest(
        private val offsetMs: Long,
        private val repository: EpgRepositoryImpl,
        private val providerId: Long,
        private val channelId: String,
    ) : suspend (FlowCollector<Any?>, Any?) -> Unit {
        override suspend fun invoke(collector: FlowCollector<Any?>, realNowAny: Any?) {
            val realNow = (realNowAny as Number).toLong()
            // With a 30-minute offset, offsetNow is 1,800,000 ms before the real time, so the
            // window and the matching both use the shifted clock.
            val offsetNow = realNow - offsetMs
            // Look from one hour before to two hours after the shifted time
            val flow = repository.programDao
                .getForChannel(
                    providerId,
                    channelId,
                    offsetNow - 3_600_000L,
                    offsetNow + 7_200_000L,
                )
                .let { source -> NowAndNextMapFlow(source, offsetNow, repository, offsetMs) }
            collector.emitAll(flow)
        }
    }
