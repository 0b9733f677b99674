/*
 * Mirrors the engine's playback state into the preview flags of the UI state, only while this
 * session is active.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.R
import com.bririro.domain.model.Channel
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.collectPreviewPlaybackState(
    engine: PlayerEngine,
    version: Long,
    channel: Channel
) {
    engine.playbackState.collectLatest { state ->
        if (!isActivePreviewSession(version, channel.id)) return@collectLatest
        _uiState.update { current ->
            val transient = state == PlaybackState.IDLE || state == PlaybackState.BUFFERING
            current.copy(
                previewPlaybackTransient = transient,
                previewErrorMessage = if (state == PlaybackState.ERROR) {
                    current.previewErrorMessage?.takeIf { it.isNotBlank() }
                        ?: appContext.getString(R.string.live_preview_failed)
                } else {
                    null
                }
            )
        }
    }
}
