/*
 * Builds a DashboardSnapshot from shelves, live context and counts, adding the default shelf
 * order.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.AppHomeDashboardShelf

/**
 * Arguments are positional, so their order must match the DashboardSnapshot constructor; the last
 * is always null.
 */
internal suspend fun combineSnapshot(
    shelves: DashboardContentShelves,
    liveContext: DashboardLiveContext,
    liveChannelCount: Int,
    movieCount: Int,
    seriesCount: Int
) = DashboardSnapshot(
    shelves,
    liveContext,
    liveChannelCount,
    movieCount,
    seriesCount,
    AppHomeDashboardShelf.defaultOrder,
    null
)
