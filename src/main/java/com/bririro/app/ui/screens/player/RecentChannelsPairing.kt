/*
 * Pairs a channel list with its numbering mode, mode first, matching the pair shape
 * RecentChannelsCollector destructures.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode

internal class RecentChannelsPairing {
    suspend operator fun invoke(channels: List<Channel>, numberingMode: ChannelNumberingMode): Pair<ChannelNumberingMode, List<Channel>> {
        return numberingMode to channels
    }
}
