/*
 * Reacts to each engine PlaybackState by updating the view model's diagnostics, firing
 * end-of-playback handling and, on READY, running one-time side effects. It reads and writes view
 * model fields directly, so the order of the steps below matters.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import com.bririro.player.PlaybackState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlaybackStateCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // The diagnostics show the enum name with underscores turned into spaces.
        viewModel._playerDiagnostics.update {
            it.copy(
                playbackStateName = value.name.replace('_', ' ')
            )
        }

        // Fires only on the transition into ENDED, so repeated ENDED emissions call
        // handlePlaybackEnded once.
        if (value == PlaybackState.ENDED &&
            viewModel.lastObservedPlaybackState != PlaybackState.ENDED
        ) {
            viewModel.handlePlaybackEnded()
        }

        // Stored after the ENDED check so that check compares against the previous state.
        viewModel.lastObservedPlaybackState = value

        // READY side effects run only while the two versions match; for example, side-effects
        // version 3 against prepare version 4 returns here.
        if (value != PlaybackState.READY ||
            viewModel.readySideEffectsRequestVersion != viewModel.prepareRequestVersion
        ) {
            return
        }

        viewModel.zapBufferWatchdogJob?.cancel()
        viewModel.dismissRecoveredNoticeIfPresent()
        if (viewModel.currentContentType == ContentType.LIVE) {
            viewModel.livePlaybackReadyForCurrentSession = true
            viewModel.recordActiveLivePlayback()
            // Resets the repository error count only for a channel that has recorded errors.
            viewModel.currentChannelFlow.value?.sanitizedForPlayer()?.takeIf { channel ->
                channel.errorCount > 0
            }?.let { channel ->
                viewModel.logRepositoryFailure(
                    "Reset channel error count",
                    viewModel.channelRepository.resetChannelErrorCount(channel.id)
                )
            }
        } else {
            viewModel.recordMovieVariantSuccessObservation()
            viewModel.startThumbnailPreload()
        }
    }
}
