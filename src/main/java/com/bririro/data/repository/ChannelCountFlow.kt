/*
 * Forwards every value of one of two channelDao count flows into collector: getCount when
 * hideDecorativeRows is true, otherwise getRawCount.
 */
package com.bririro.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ChannelRepositoryImpl.emitChannelCount(
    collector: FlowCollector<Any?>,
    providerId: Long,
    hideDecorativeRows: Boolean
) {
    collector.emitAll(
        if (hideDecorativeRows) channelDao.getCount(providerId)
        else channelDao.getRawCount(providerId)
    )
}
