package com.bririro.app.player

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Result
import com.bririro.domain.model.StreamInfo
import com.bririro.player.PlayerEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the engine of an inline live preview. On hand-off the engine keeps playing and the player
 * screen takes it with [takeHandoff], so the picture does not start over.
 */
class LivePreviewHandoffManager(private val createEngine: () -> PlayerEngine) {
    data class LivePreviewHandoffSession(val channelId: Long, val engine: PlayerEngine)

    private val _previewEngine = MutableStateFlow<PlayerEngine?>(null)
    val previewEngine: StateFlow<PlayerEngine?> = _previewEngine.asStateFlow()
    private var session: LivePreviewHandoffSession? = null
    private var handedOff: LivePreviewHandoffSession? = null

    /** Plays [channel] in the preview engine; false when its stream cannot be resolved. */
    suspend fun startPreview(channel: Channel, resolveStream: suspend (Channel) -> Result<StreamInfo>): Boolean {
        val streamInfo = (resolveStream(channel) as? Result.Success)?.data ?: return false
        val engine = session?.engine ?: createEngine()
        session = LivePreviewHandoffSession(channel.id, engine)
        engine.prepare(streamInfo)
        engine.play()
        _previewEngine.value = engine
        return true
    }

    fun beginHandoff(channelId: Long): Boolean {
        val current = session?.takeIf { it.channelId == channelId } ?: return false
        handedOff?.engine?.release()
        handedOff = current
        session = null
        _previewEngine.value = null
        return true
    }

    /** The handed-off session for [channelId], once; the caller then owns its engine. */
    fun takeHandoff(channelId: Long): LivePreviewHandoffSession? =
        handedOff?.takeIf { it.channelId == channelId }.also { if (it != null) handedOff = null }

    fun stopPreview() {
        session?.engine?.release()
        session = null
        _previewEngine.value = null
    }
}
