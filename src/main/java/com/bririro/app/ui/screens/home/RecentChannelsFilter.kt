/*
 * Hands the channels and parental control level to the shared visibility policy for aggregated
 * surfaces.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import com.bririro.domain.util.AdultContentVisibilityPolicy

internal object RecentChannelsFilter {
    /**
     * The lambda flags a channel as restricted when it is adult or user-protected, and the policy
     * decides which channels are kept.
     */
    fun filter(
        channels: List<Channel>,
        parentalControlLevel: Int
    ): List<Channel> = AdultContentVisibilityPolicy.filterForAggregatedSurface(
        items = channels,
        parentalControlLevel = parentalControlLevel
    ) { channel ->
        channel.isAdult || channel.isUserProtected
    }
}
