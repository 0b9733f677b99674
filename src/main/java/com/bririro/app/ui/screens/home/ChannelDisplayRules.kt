/*
 * Turns a category's channel list into what is displayed: when a provider is selected it keeps
 * only that provider's channels, then applies the numbering mode to each one. Only for the
 * all-channels and recent categories does it also run the result through the aggregated-surface
 * adult-content filter. The category is fixed when the object is built, while the other inputs
 * come with each call.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.util.AdultContentVisibilityPolicy

internal class ChannelDisplayRules(
    private val category: Category
) {
    fun apply(
        channels: List<Channel>,
        numberingMode: ChannelNumberingMode,
        selectedCombinedSourceProviderId: Long?,
        adultContentAccessLevel: Int
    ): List<Channel> {
        return channels
            .filter { channel ->
                selectedCombinedSourceProviderId == null || channel.providerId == selectedCombinedSourceProviderId
            }
            .mapIndexed { index, channel ->
                when (numberingMode) {
                    // Numbers follow position after provider filtering, so the third kept channel
                    // shows 3 whatever its provider number is.
                    ChannelNumberingMode.GROUP -> channel.copy(number = index + 1)
                    ChannelNumberingMode.PROVIDER -> channel
                    ChannelNumberingMode.HIDDEN -> channel.copy(number = 0)
                }
            }
            .let { displayedChannels ->
                // Special category ids of the aggregated surfaces
                val isAggregatedSurface = category.id == ALL_CHANNELS_ID ||
                    category.id == RECENT_ID
                // The predicate marks a channel as restricted when it is adult or user-protected,
                // and other categories skip this filter.
                if (isAggregatedSurface) {
                    AdultContentVisibilityPolicy.filterForAggregatedSurface(
                        displayedChannels,
                        adultContentAccessLevel
                    ) { channel ->
                        channel.isAdult || channel.isUserProtected
                    }
                } else {
                    displayedChannels
                }
            }
    }

}
