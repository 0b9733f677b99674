package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import kotlinx.coroutines.flow.FlowCollector

internal class RecentChannelsCollector(
    private val model: PlayerViewModel
) : FlowCollector<Pair<ChannelNumberingMode, List<Channel>>> {
    override suspend fun emit(value: Pair<ChannelNumberingMode, List<Channel>>) {
        val (numberingMode, channels) = value
        model.channelNumberingMode = numberingMode
        // The number comes from each channel's index in channelList, so reordering that list
        // renumbers channels. Recent channels missing from it keep their own number.
        val channelNumberById = model.channelList.withIndex().associate { (index, channel) ->
            channel.id to model.resolveChannelNumber(
                channel,
                index
            )
        }
        // Recent channels exclude the one playing and take their number from the current channel list
        model.recentChannelsFlow.value = channels
            .filter { channel -> channel.id != model.currentContentId }
            .map { channel ->
                channelNumberById[channel.id]?.let { number -> channel.copy(number = number) } ?: channel
            }
    }
}
