package com.bririro.app.cast

import com.bririro.app.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

sealed interface CastPlaybackEvent {
    data object Launching : CastPlaybackEvent

    /** [request] holds the URL the receiver plays, after the plugins' rewrite; [requestedUrl] the item's own, asked for. */
    data class Started(val request: CastMediaRequest, val requestedUrl: String) : CastPlaybackEvent

    data class Failed(val messageResId: Int) : CastPlaybackEvent

    data object Disconnected : CastPlaybackEvent
}

interface CastPlaybackCoordinator {
    val events: Flow<CastPlaybackEvent>

    suspend fun cast(request: CastMediaRequest)

    fun stop()
}

class DefaultCastPlaybackCoordinator(private val castManager: CastManager) : CastPlaybackCoordinator {
    // The latest event is replayed, so a screen that starts collecting late still shows the cast state.
    private val _events = MutableSharedFlow<CastPlaybackEvent>(replay = 1, extraBufferCapacity = 4)
    override val events: Flow<CastPlaybackEvent> = _events

    override suspend fun cast(request: CastMediaRequest) {
        _events.emit(CastPlaybackEvent.Launching)
        if (!castManager.isReceiverAvailable) return _events.emit(CastPlaybackEvent.Failed(R.string.cast_receiver_unavailable))
        // A plugin that handles the URL but fails it stops the cast.
        val url = castManager.rewriteUrl(request) ?: return _events.emit(CastPlaybackEvent.Failed(R.string.cast_load_failed))
        val rewritten = request.copy(url = url)
        _events.emit(if (castManager.load(rewritten)) CastPlaybackEvent.Started(rewritten, request.url) else CastPlaybackEvent.Failed(R.string.cast_load_failed))
    }

    override fun stop() {
        castManager.endSession()
        _events.tryEmit(CastPlaybackEvent.Disconnected)
    }
}
