/*
 * Passes the channels and level to AdultContentVisibilityPolicy's aggregated-surface filter, with
 * a predicate that flags a channel when it is adult or user-protected.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel
import com.bririro.domain.util.AdultContentVisibilityPolicy

internal class RecentChannelsAdultFilter {
    suspend operator fun invoke(channels: List<Channel>, level: Int): List<Channel> =
        AdultContentVisibilityPolicy.filterForAggregatedSurface(channels, level) { channel ->
            channel.isAdult || channel.isUserProtected
        }
}
