/*
 * Handles a long-click on a channel row when not in reorder mode. It arms ignoreNextClick so
 * ChannelClickHandler swallows the next click, records "CHANNEL" as the preferred restore target,
 * and opens the viewModel dialog for this channel.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Channel

/**
 * Dialog handler for channel long-click.
 */
internal class ChannelDialogHandler(
    private val isReorderMode: Boolean,
    private val viewModel: HomeViewModel,
    private val channel: Channel,
    private val ignoreNextClick: MutableState<Boolean>,
    private val preferredRestoreTarget: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (!isReorderMode) {
            ignoreNextClick.value = true
            preferredRestoreTarget.value = "CHANNEL"
            viewModel.onShowDialog(channel)
        }
    }
}
