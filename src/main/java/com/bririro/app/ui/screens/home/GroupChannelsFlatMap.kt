/*
 * Forwards each list produced by the view model's ordered-id channel lookup for these ids into the
 * collector, in the order it arrives.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class GroupChannelsFlatMap(
    private val viewModel: HomeViewModel
) {
    suspend fun transform(collector: FlowCollector<List<Channel>>, ids: List<Long>?) {
        collector.emitAll<List<Channel>>(viewModel.loadChannelsByOrderedIds(ids))
    }
}
