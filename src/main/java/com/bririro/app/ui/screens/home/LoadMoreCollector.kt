/*
 * Passes every emission on to the view model's loadMoreChannels, ignoring the Boolean value
 * itself.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.loadMoreChannels()
    }
}
