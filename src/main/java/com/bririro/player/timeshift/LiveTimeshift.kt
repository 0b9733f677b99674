package com.bririro.player.timeshift

import android.os.SystemClock

import com.bririro.domain.model.TimeshiftBackendPreference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class TimeshiftConfig(
    val enabled: Boolean,
    val depthMinutes: Int,
    val backendPreference: TimeshiftBackendPreference,
) {
    val depthMs: Long get() = depthMinutes * 60_000L
}

/** [behindLiveMs] is how far playback is behind the live edge, never more than [depthMs]. */
data class LiveTimeshiftState(
    val active: Boolean = false,
    val channelKey: String? = null,
    val backend: TimeshiftBackendPreference = TimeshiftBackendPreference.MEMORY,
    val depthMs: Long = 0,
    val paused: Boolean = false,
    val behindLiveMs: Long = 0,
    val bufferedMs: Long = 0,
)

/**
 * Keeps the timeshift window of one live channel. The stream is held in the player's memory
 * buffer, which goes on loading while paused, so every backend preference is served by MEMORY.
 */
class LiveTimeshiftController(private val clock: () -> Long = SystemClock::elapsedRealtime) {
    private val _state = MutableStateFlow(LiveTimeshiftState())
    val state: StateFlow<LiveTimeshiftState> = _state.asStateFlow()
    private var pausedAtMs: Long? = null

    fun start(channelKey: String, config: TimeshiftConfig) {
        pausedAtMs = null
        _state.value = if (config.enabled) {
            LiveTimeshiftState(active = true, channelKey = channelKey, depthMs = config.depthMs)
        } else {
            LiveTimeshiftState()
        }
    }

    fun stop() {
        pausedAtMs = null
        _state.value = LiveTimeshiftState()
    }

    fun pause() {
        if (!_state.value.active || pausedAtMs != null) return
        pausedAtMs = clock()
        _state.value = _state.value.copy(paused = true)
    }

    fun resume() {
        _state.value = current().copy(paused = false)
        pausedAtMs = null
    }

    /** Back to the live edge: nothing is left behind it. */
    fun goLive() {
        pausedAtMs = null
        _state.value = _state.value.copy(paused = false, behindLiveMs = 0)
    }

    /** A seek of [deltaMs] (back when negative) moves playback as far toward the live edge, within the window. */
    fun seekBy(deltaMs: Long) {
        if (!_state.value.active) return
        val state = current()
        pausedAtMs = pausedAtMs?.let { clock() }
        _state.value = state.copy(behindLiveMs = (state.behindLiveMs - deltaMs).coerceIn(0, state.depthMs))
    }

    /** The state with a pause still running counted in, and [bufferedMs] as the player holds it. */
    fun current(bufferedMs: Long = _state.value.bufferedMs): LiveTimeshiftState {
        val state = _state.value
        val pausedFor = pausedAtMs?.let { clock() - it } ?: 0L
        // A pause may last longer than the window, but the buffer never holds more than the depth.
        val behind = (state.behindLiveMs + pausedFor).coerceAtMost(state.depthMs)
        return state.copy(behindLiveMs = behind, bufferedMs = bufferedMs.coerceAtMost(state.depthMs))
    }
}
