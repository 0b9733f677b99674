package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Category

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Page transform for [HomeViewModel.loadChannelsForCategory] while a search query is active.
 * Emits the matching channels of the given page of one category.
 */
internal class ChannelsBySearchTransform(
    private val viewModel: HomeViewModel,
    private val providerId: Long,
    private val category: Category,
    private val trimmedQuery: String,
) {
    /**
     * The query goes to the repository unchanged, with no trimming here. Suspends until the search
     * flow completes.
     */
    suspend fun FlowCollector<Any?>.invoke(page: Int) {
        emitAll(viewModel.channelRepository.searchChannelsByCategoryPaged(providerId, category.id, trimmedQuery, page))
    }
}
