/*
 * Forwards one of four channelDao category-count flows into collector. The flow is picked by the
 * grouping mode and the hide-decorative flag carried in the pair from groupingWithDecorativeFlag.
 */
package com.bririro.data.repository

import com.bririro.domain.model.LiveChannelGroupingMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ChannelRepositoryImpl.emitDecorativeAwareCategoryCounts(
    collector: FlowCollector<Any?>,
    providerId: Long,
    groupingAndFilter: Pair<LiveChannelGroupingMode, Boolean>
) {
    val (groupingMode, hideDecorativeRows) = groupingAndFilter
    // GROUPED is tested first, so every other grouping mode uses the ungrouped queries; for
    // example, GROUPED with false selects getRawGroupedCategoryCounts.
    val categoryCountsFlow = when {
        groupingMode == LiveChannelGroupingMode.GROUPED && hideDecorativeRows -> channelDao.getGroupedCategoryCounts(providerId)
        groupingMode == LiveChannelGroupingMode.GROUPED -> channelDao.getRawGroupedCategoryCounts(providerId)
        hideDecorativeRows -> channelDao.getCategoryCounts(providerId)
        else -> channelDao.getRawCategoryCounts(providerId)
    }
    collector.emitAll(categoryCountsFlow)
}
