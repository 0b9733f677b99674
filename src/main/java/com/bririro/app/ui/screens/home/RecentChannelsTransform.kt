/*
 * Given ordered channel ids, forwards every channel list that the view model's loader emits for
 * them.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class RecentChannelsTransform(
    private val model: HomeViewModel
) {
    /**
     * Because this extension is a member, a RecentChannelsTransform receiver must be in scope to
     * call it.
     */
    suspend fun FlowCollector<List<Channel>>.transformChannels(orderedIds: List<Long>) {
        emitAll(model.loadChannelsByOrderedIds(orderedIds))
    }
}
