/*
 * Defines what a player implementation offers the UI: observable state as StateFlows, one-off
 * events as Flows, and commands for preparing, transport control, track selection, timeshift,
 * subtitles and render surfaces. Callers prepare or preload a StreamInfo, then drive playback with
 * play, pause, seek and stop. Render views come from createRenderView and are attached, cleared
 * and released with the binding calls. Some members have default bodies that implementations may
 * override.
 */
package com.bririro.player

import android.content.Context
import android.net.Uri
import android.view.View

import androidx.media3.common.text.Cue

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.StreamInfo
import com.bririro.domain.model.VideoFormat
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.timeshift.LiveTimeshiftState
import com.bririro.player.timeshift.TimeshiftConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface PlayerEngine {
    val playbackState: StateFlow<PlaybackState>
    val videoFormat: StateFlow<VideoFormat>
    val isPlaying: StateFlow<Boolean>
    val duration: StateFlow<Long>

    /** Emits when an audio focus request is denied. */
    val audioFocusDenied: Flow<Unit>
    val playerStats: StateFlow<PlayerStats>
    /**
     * The element type is nullable, so emitters may publish null as well as a PlayerError.
     */
    val error: Flow<PlayerError?>
    val availableAudioTracks: StateFlow<List<PlayerTrack>>
    val availableSubtitleTracks: StateFlow<List<PlayerTrack>>
    val availableVideoTracks: StateFlow<List<PlayerTrack>>
    val mediaTitle: StateFlow<String?>
    val currentPosition: StateFlow<Long>
    val playbackSpeed: StateFlow<Float>
    fun prepare(streamInfo: StreamInfo)
    fun renewStreamUrl(streamInfo: StreamInfo)
    // Prepares a stream without taking over audible playback.
    fun preload(streamInfo: StreamInfo)
    /**
     * By default, resetting for reuse performs a full release.
     */
    fun resetForReuse() = release()
    /**
     * Defaults to a no-op for engines that have nothing to reset here.
     */
    fun resetLiveHandoffGrace() = Unit
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun setCompatibilityMemoryEnabled(enabled: Boolean)
    fun setSubtitleStyle(style: PlayerSubtitleStyle)
    fun setSurfaceMode(mode: PlayerSurfaceMode)
    fun setPreferredAudioLanguage(languageTag: String)
    fun setPlaybackBufferMode(mode: PlaybackBufferMode)
    fun setNetworkQualityPreferences(wifiMaxHeight: Int?, ethernetMaxHeight: Int?)
    fun setScrubbingMode(enabled: Boolean)
    fun setVodHttpProtocolMode(mode: VodHttpProtocolMode)
    fun setMuted(muted: Boolean)
    val isMuted: StateFlow<Boolean>
    fun toggleMute()
    /**
     * The value is in milliseconds, the same unit that setAudioVideoOffsetMs takes.
     */
    val audioVideoOffsetMs: StateFlow<Int>
    /** Whether the AV-sync correction sink is enabled. */
    val audioVideoSyncEnabled: StateFlow<Boolean>
    fun setAudioVideoOffsetMs(offsetMs: Int)
    fun setAudioVideoSyncEnabled(enabled: Boolean)

    /** Installs injected subtitle cues. */
    fun setInjectedSubtitleCues(cues: List<Cue>)

    /** Removes all injected subtitle cues. */
    fun clearInjectedSubtitleCues()

    fun setAudioOutputPreference(preference: AudioOutputPreference)
    fun setMediaSessionEnabled(enabled: Boolean)
    val timeshiftState: StateFlow<LiveTimeshiftState>
    fun startLiveTimeshift(streamInfo: StreamInfo, channelKey: String, config: TimeshiftConfig)
    fun stopLiveTimeshift()
    fun pauseTimeshift()
    fun resumeTimeshift()
    fun seekToLiveEdge()
    /**
     * Skips forward in playback.
     *
     * @param ms Desired skip amount in milliseconds.
     */
    fun seekForward(ms: Long = 10_000)
    /**
     * Skips backward in playback.
     *
     * @param ms Desired skip amount in milliseconds.
     */
    fun seekBackward(ms: Long = 10_000)
    fun seekTo(positionMs: Long)
    fun selectAudioTrack(trackId: String)
    fun selectSubtitleTrack(trackId: String)
    val retryStatus: StateFlow<PlayerRetryStatus?>
    val renderSurfaceType: StateFlow<PlayerRenderSurfaceType?>
    fun selectVideoTrack(trackId: String)
    fun setVolume(volume: Float)
    fun setPlaybackSpeed(speed: Float)
    fun setDecoderModes(audioMode: DecoderMode, videoMode: DecoderMode)
    fun setFastRetryOnTransientFailures(enabled: Boolean)
    fun setLiveAudioTap(tap: LiveAudioTap?)
    /**
     * Clearing is defined as installing a null tap, so overriding setLiveAudioTap also covers this
     * call.
     */
    fun clearLiveAudioTap() = setLiveAudioTap(null)
    fun clearLearnedPlaybackCompatibility()
    /**
     * surfaceType defaults to AUTO but is nullable, so callers can also pass null explicitly; the
     * implementation decides how null differs from AUTO.
     */
    fun createRenderView(
        context: Context,
        resizeMode: PlayerSurfaceResizeMode,
        surfaceType: PlayerRenderSurfaceType? = PlayerRenderSurfaceType.AUTO,
    ): View
    fun bindRenderView(renderView: View, resizeMode: PlayerSurfaceResizeMode)
    fun clearRenderBinding()
    fun releaseRenderView(renderView: View)
    fun addExternalSubtitle(subtitleUri: Uri, language: String)
}
