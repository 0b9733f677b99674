/*
 * Passes recent channels and the level to the aggregated-surface adult-content policy, with a
 * predicate flagging adult or user-protected channels.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import com.bririro.domain.util.AdultContentVisibilityPolicy

internal suspend fun filterRecentChannelsForSurface(channels: List<Channel>, level: Int): List<Channel> {
        return AdultContentVisibilityPolicy.filterForAggregatedSurface(channels, level) {
            it.isAdult || it.isUserProtected
        }
    }
