/*
 * Re-emits each channel list the view model loads for these ordered ids, until that flow ends.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<Channel>>.emitRecentChannelsByIds(model: HomeViewModel, ids: List<Long>) {
        emitAll(model.loadChannelsByOrderedIds(ids))
    }
