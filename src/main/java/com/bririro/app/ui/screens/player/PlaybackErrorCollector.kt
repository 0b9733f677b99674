/*
 * Passes each non-null engine error to the view model's playback error handler and silently drops
 * null emissions.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.PlayerError
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackErrorCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlayerError?> {
    override suspend fun emit(value: PlayerError?) {
        value?.let { viewModel.handlePlaybackError(it) }
    }
}
