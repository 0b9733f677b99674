/*
 * Adapts a live-source selection callback by passing the chosen source to switchLiveSource
 * unchanged.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.ActiveLiveSource

internal class SwitchLiveSourceAction(
    private val viewModel: HomeViewModel,
) : (ActiveLiveSource) -> Unit {
    override fun invoke(source: ActiveLiveSource) {
        viewModel.switchLiveSource(source)
    }
}
