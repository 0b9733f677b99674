/*
 * Builds the channel list the player shows and pairs it with its numbering mode, so one emission
 * carries both.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode

internal fun displayedChannelsFor(
    channels: List<Channel>,
    numberingMode: ChannelNumberingMode
): Pair<ChannelNumberingMode, List<Channel>> {
    val displayedChannels = when (numberingMode) {
        // Three channels become numbers 1, 2 and 3, whatever numbers they held before.
        ChannelNumberingMode.GROUP -> channels.mapIndexed { index, channel ->
            channel.copy(number = index + 1)
        }

        ChannelNumberingMode.PROVIDER -> channels
        ChannelNumberingMode.HIDDEN -> channels.map { channel -> channel.copy(number = 0) }
    }

    return numberingMode to sanitizedChannelsForPlayer(displayedChannels)
}
