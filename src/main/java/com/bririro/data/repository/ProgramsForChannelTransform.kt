/*
 * Streams one channel's programs for a time window into a caller's collector; the DAO query uses
 * the offset-adjusted bounds, and rows are mapped as the flow emits.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class ProgramsForChannelTransform(
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelId: String,
    private val startTime: Long,
    private val endTime: Long,
) {
    /**
     * toInt drops any fraction, so an offset of 1.5 minutes becomes 60,000 ms.
     */
    suspend fun transform(collector: FlowCollector<Any?>, offsetMinutes: Number) {
        // Query the stored times moved back by the offset, then shift the results forward again.
        val offsetMs = offsetMinutes.toInt() * 60_000L
        val upstream = repository.programDao.getForChannel(providerId, channelId, startTime - offsetMs, endTime - offsetMs)
        val mapped = flow<Any?> {
            upstream.collect(ProgramsForChannelMapCollector(this, repository, offsetMs))
        }
        collector.emitAll(mapped)
    }
}
