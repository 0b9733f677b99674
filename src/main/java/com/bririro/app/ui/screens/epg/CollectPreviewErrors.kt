/*
 * Forwards player errors for one preview session into the UI state. Events are ignored once that
 * session is no longer active.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.R
import com.bririro.domain.model.Channel
import com.bririro.player.PlayerEngine

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.collectPreviewErrors(
    engine: PlayerEngine,
    version: Long,
    channel: Channel
) {
    engine.error.collectLatest { error ->
        if (!isActivePreviewSession(version, channel.id)) return@collectLatest
        // Null errors are ignored here; the playback-state collector clears the message on
        // non-error states.
        if (error == null) return@collectLatest
        _uiState.update {
            it.copy(
                previewPlaybackTransient = false,
                previewErrorMessage = error.message.ifBlank {
                    appContext.getString(R.string.live_preview_failed)
                }
            )
        }
    }
}
