/*
 * Maps each id list to the view model's channel flow; a new id list cancels collection of the
 * previous inner flow.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest

internal fun Flow<List<Long>>.favoriteChannelsFlatMap(
    viewModel: DashboardViewModel
): Flow<List<com.bririro.domain.model.Channel>> =
    flatMapLatest { orderedIds -> viewModel.loadChannelsByOrderedIds(orderedIds) }
