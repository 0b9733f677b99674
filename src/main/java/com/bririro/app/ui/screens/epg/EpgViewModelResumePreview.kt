/*
 * Watches the preview engine's playback state and, only while the given version and channel still
 * identify the active preview session, sets the preview error message once when playback reaches
 * ERROR.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.app.R
import com.bririro.app.player.LivePreviewHandoffManager
import com.bririro.player.PlayerEngine
import com.bririro.player.PlaybackState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal suspend fun EpgViewModel.watchPreviewState(
    engine: PlayerEngine,
    version: Long,
    session: LivePreviewHandoffManager.LivePreviewHandoffSession
) {
    // collectLatest cancels handling of an older state as soon as a newer one is emitted.
    engine.playbackState.collectLatest { playbackState ->
        if (!isActivePreviewSession(version, session.channelId)) return@collectLatest
        // The null check keeps an existing message, so repeated ERROR emissions do not overwrite
        // it.
        if (playbackState == PlaybackState.ERROR && _uiState.value.previewErrorMessage == null) {
            _uiState.update {
                it.copy(previewErrorMessage = appContext.getString(R.string.live_preview_failed))
            }
        }
    }
}
