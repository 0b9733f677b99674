/*
 * Hands each emitted pair of visible channel ids and the focused id, possibly null, to
 * updateVisibleChannelWindow.
 */
package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class VisibleChannelWindowCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Pair<List<Long>, Long?>> {
    override suspend fun emit(value: Pair<List<Long>, Long?>) {
        viewModel.updateVisibleChannelWindow(value.first, value.second)
    }
}
