package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistLoadCollector(
    private val viewModel: PlayerViewModel,
    private val initialChannelId: Long
) : FlowCollector<Pair<ChannelNumberingMode, List<Channel>>> {
    override suspend fun emit(value: Pair<ChannelNumberingMode, List<Channel>>) {
        val mode = value.first
        val displayed = value.second

        // The list is stored before the index search, because that search reads
        // viewModel.channelList.
        viewModel.channelNumberingMode = mode
        viewModel.channelList = displayed
        viewModel.currentChannelFlowList.value = displayed

        // A currentContentId of -1 means none is set, and the id given at construction is used
        // instead.
        val targetId = if (viewModel.currentContentId != -1L) {
            viewModel.currentContentId
        } else {
            initialChannelId
        }
        // With no target id, the previous index is kept, and the URL fallback runs only if that
        // index was -1.
        if (targetId != -1L) {
            viewModel.currentChannelIndex = viewModel.channelList.indexOfFirst { channel ->
                channel.id == targetId
            }
        }
        // Fall back to matching the currently playing stream URL.
        if (viewModel.currentChannelIndex == -1) {
            viewModel.currentChannelIndex = viewModel.channelList.indexOfFirst { channel ->
                channel.streamUrl == viewModel.currentStreamUrl
            }
        }

        if (viewModel.currentChannelIndex != -1) {
            viewModel.currentChannelFlow.value = viewModel.channelList[viewModel.currentChannelIndex].sanitizedForPlayer()
            viewModel.refreshCurrentChannelRecording()
            val currentChannel = viewModel.channelList[viewModel.currentChannelIndex]
            viewModel.displayChannelNumberFlow.value = viewModel.resolveChannelNumber(currentChannel, viewModel.currentChannelIndex)
            return
        }

        // The notice appears only when a content id was set and neither the id nor the URL matched
        // a non-empty list, and no row holds it as one of its variants (a picked variant's list
        // still shows the group's previous choice until the pick is stored).
        if (displayed.isNotEmpty() && viewModel.currentContentId != -1L &&
            displayed.none { viewModel.currentContentId in it.allVariantRawIds() }
        ) {
            viewModel.showPlayerNotice(
                "Channel not found in current playlist",
                PlayerRecoveryType.SOURCE,
                listOf(PlayerNoticeAction.OPEN_GUIDE)
            )
        }
    }
}
