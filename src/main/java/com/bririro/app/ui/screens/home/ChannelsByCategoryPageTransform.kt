package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Category

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Page transform for [HomeViewModel.loadChannelsForCategory].
 * Emits the channels of the given page of one category.
 */
internal class ChannelsByCategoryPageTransform(
    private val viewModel: HomeViewModel,
    private val providerId: Long,
    private val category: Category,
) {
    /**
     * Suspends until the page flow completes, forwarding every emission for this provider,
     * category and page.
     */
    suspend fun FlowCollector<Any?>.invoke(page: Int) {
        emitAll(viewModel.channelRepository.getChannelsByCategoryPage(providerId, category.id, page))
    }
}
