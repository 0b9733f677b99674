/*
 * Pairs the grouping mode with the hide-decorative flag, in that order, because
 * emitDecorativeAwareCategoryCounts destructures the pair that way.
 */
package com.bririro.data.repository

import com.bririro.domain.model.LiveChannelGroupingMode

internal suspend fun ChannelRepositoryImpl.groupingWithDecorativeFlag(
    groupingMode: LiveChannelGroupingMode,
    hideDecorativeRows: Boolean
): Pair<LiveChannelGroupingMode, Boolean> {
    return groupingMode to hideDecorativeRows
}
