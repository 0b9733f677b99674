/*
 * Applies a chosen live TV channel mode by first writing it into the view model's UI state, then
 * clearing the preview for any mode other than PRO.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import kotlinx.coroutines.flow.update

internal class LiveTvModeUpdater(private val viewModel: HomeViewModel) : suspend (LiveTvChannelMode) -> Unit {

    override suspend fun invoke(mode: LiveTvChannelMode) {
        viewModel._uiState.update { it.copy(liveTvChannelMode = mode) }
        if (mode != LiveTvChannelMode.PRO) {
            viewModel.clearPreview()
        }
    }
}
