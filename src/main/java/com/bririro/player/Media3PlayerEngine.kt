/*
 * Plays one stream at a time through a lazily built ExoPlayer and mirrors its state into flows for
 * the UI. prepare, preload, renewStreamUrl, addExternalSubtitle and seekToLiveEdge all go through
 * prepareInternal, which bumps retryGeneration, resolves the stream type and builds the player on
 * first use. Settings fixed in the renderers or load control go through rebuildPlayer, which
 * releases the player and prepares the same stream again. Player errors reach handlePlayerError,
 * which either schedules a delayed retry or publishes a final error and writes a support snapshot.
 * Decoder successes and failures are stored per render surface and read back as known-bad sets
 * that steer decoder and surface choice, while a once-a-second tick publishes position, timeshift
 * state, stats and media session state.
 */
package com.bririro.player

import android.content.Context
import android.graphics.Color
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.domain.model.PlaybackCompatibilityRecord
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.StreamInfo
import com.bririro.domain.model.VideoFormat
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.player.playback.PlaybackCodecSelector
import com.bririro.player.playback.PlaybackErrorCategory
import com.bririro.player.playback.PlaybackRendererPlan
import com.bririro.player.playback.ResolvedStreamType
import com.bririro.player.playback.applyUnsafeTlsBypass
import com.bririro.player.playback.maxRetryAttempts
import com.bririro.player.playback.playbackErrorCategory
import com.bririro.player.playback.resolveStreamType
import com.bririro.player.playback.retryDelayMs
import com.bririro.player.timeshift.LiveTimeshiftController
import com.bririro.player.timeshift.LiveTimeshiftState
import com.bririro.player.timeshift.TimeshiftConfig

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Protocol

import android.media.session.PlaybackState as SessionPlaybackState

/**
 * [PlayerEngine] over Media3 ExoPlayer. Each screen, preview and multiview slot makes its own
 * engine; all of them are used from the main thread. What the renderers are built with (decoder
 * modes, AV-sync sink, buffer sizes, timeshift depth) rebuilds the player when it changes.
 */
@OptIn(UnstableApi::class)
class Media3PlayerEngine(
    context: Context,
    private val okHttpClient: OkHttpClient,
    private val snapshotStore: PlaybackSupportSnapshotStore,
    private val compatibilityStore: PlaybackCompatibilityStore,
) : PlayerEngine {
    /**
     * Keeps the application context, so the engine holds no screen's Context for as long as it
     * lives.
     */
    private val context = context.applicationContext
    /**
     * Main.immediate runs launched work at once when already on the main thread. SupervisorJob
     * keeps one failed child, such as a store write, from cancelling the ticker and the other
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One meter serves the engine's whole life, and each rebuilt player is given it, so the
     * bitrate estimate carries over rebuilds.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(this.context).build()
    /**
     * Outlives each player, so timeshift state survives rebuilds and is read back when the next
     * load control is built.
     */
    private val timeshiftController = LiveTimeshiftController()

    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    override val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()
    private val _videoFormat = MutableStateFlow(VideoFormat())
    override val videoFormat: StateFlow<VideoFormat> = _videoFormat.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    override val duration: StateFlow<Long> = _duration.asStateFlow()
    /**
     * With no replay, a signal sent while nobody collects is dropped. The one extra slot lets
     * tryEmit leave a single signal for a collector that is still busy.
     */
    private val _audioFocusDenied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val audioFocusDenied: Flow<Unit> = _audioFocusDenied
    private val _playerStats = MutableStateFlow(PlayerStats())
    override val playerStats: StateFlow<PlayerStats> = _playerStats.asStateFlow()
    /**
     * Delivered the same way as audioFocusDenied: only collectors present when a final failure
     * happens see it.
     */
    private val _error = MutableSharedFlow<PlayerError?>(extraBufferCapacity = 1)
    override val error: Flow<PlayerError?> = _error
    private val _availableAudioTracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    override val availableAudioTracks: StateFlow<List<PlayerTrack>> = _availableAudioTracks.asStateFlow()
    private val _availableSubtitleTracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    override val availableSubtitleTracks: StateFlow<List<PlayerTrack>> = _availableSubtitleTracks.asStateFlow()
    private val _availableVideoTracks = MutableStateFlow<List<PlayerTrack>>(emptyList())
    override val availableVideoTracks: StateFlow<List<PlayerTrack>> = _availableVideoTracks.asStateFlow()
    private val _mediaTitle = MutableStateFlow<String?>(null)
    override val mediaTitle: StateFlow<String?> = _mediaTitle.asStateFlow()
    private val _currentPosition = MutableStateFlow(0L)
    override val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    private val _playbackSpeed = MutableStateFlow(1f)
    override val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()
    private val _isMuted = MutableStateFlow(false)
    override val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    private val _audioVideoOffsetMs = MutableStateFlow(0)
    override val audioVideoOffsetMs: StateFlow<Int> = _audioVideoOffsetMs.asStateFlow()
    private val _audioVideoSyncEnabled = MutableStateFlow(false)
    override val audioVideoSyncEnabled: StateFlow<Boolean> = _audioVideoSyncEnabled.asStateFlow()
    private val _timeshiftState = MutableStateFlow(LiveTimeshiftState())
    override val timeshiftState: StateFlow<LiveTimeshiftState> = _timeshiftState.asStateFlow()
    private val _retryStatus = MutableStateFlow<PlayerRetryStatus?>(null)
    override val retryStatus: StateFlow<PlayerRetryStatus?> = _retryStatus.asStateFlow()
    /**
     * Starts as SURFACE_VIEW until a known-bad lookup or setSurfaceMode says otherwise.
     */
    private val _renderSurfaceType = MutableStateFlow<PlayerRenderSurfaceType?>(PlayerRenderSurfaceType.SURFACE_VIEW)
    override val renderSurfaceType: StateFlow<PlayerRenderSurfaceType?> = _renderSurfaceType.asStateFlow()

    // Read by the renderers factory, the sinks and the retry and known-bad helpers of this package.
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Compared with the requested sync setting in setAudioVideoSyncEnabled to decide whether the
     * player must be rebuilt.
     */
    internal var audioVideoSyncSinkActive = false
    /**
     * Held in microseconds and kept atomic, so it can be read off the main thread without a lock.
     * setAudioVideoOffsetMs stores 40 ms as 40,000.
     */
    internal val audioVideoOffsetUs = AtomicLong(0)
    @Volatile
    internal var liveAudioTap: LiveAudioTap? = null
    /**
     * Volatile because the codec selectors read it through a lambda when the player chooses a
     * decoder on its playback thread, while lookups replace the set on the main thread.
     */
    @Volatile
    internal var knownBadDecoderNames: Set<String> = emptySet()
    internal var knownBadSurfaceTypes: Set<String> = emptySet()
    /**
     * Bumped by every non-retry prepare, by stop and by each player release. Retry jobs and
     * known-bad lookups carry the value they started with.
     */
    internal var retryGeneration = 0L
    internal var lastMediaId: String? = null
    /**
     * Counts consecutive retries of the current stream; reaching READY sets it back to 0.
     */
    internal var retryAttempt = 0
    internal var lastRetryCategory: PlaybackErrorCategory? = null
    internal var retryJob: Job? = null
    internal var currentResolvedStreamType: ResolvedStreamType? = null

    /**
     * The stream that retries, rebuilds, play after stop, live-edge jumps and added subtitles
     * prepare again.
     */
    private var lastStreamInfo: StreamInfo? = null
    /**
     * Kept across prepares of the same URL and cleared when a different URL is prepared.
     */
    private var externalSubtitles = emptyList<MediaItem.SubtitleConfiguration>()
    /**
     * Set when the player first reaches READY after a prepare. A retry seeks back to the old
     * position only if it is set.
     */
    private var playbackStarted = false
    private var audioDecoderMode = DecoderMode.AUTO
    private var videoDecoderMode = DecoderMode.AUTO
    private var bufferMode = PlaybackBufferMode.AUTO
    private var surfaceMode = PlayerSurfaceMode.AUTO
    private var vodHttpProtocolMode = VodHttpProtocolMode.AUTO
    private var audioOutputPreference = AudioOutputPreference.AUTO
    private var compatibilityMemoryEnabled = true
    private var fastRetryOnTransientFailures = false
    private var mediaSessionEnabled = true
    private var bypassAudioFocus = false
    private var constrainResolutionForMultiView = false
    private var wifiMaxHeight: Int? = null
    private var ethernetMaxHeight: Int? = null
    private var preferredAudioLanguage: String? = null
    private var scrubbing = false
    private var volume = 1f
    private var subtitleStyle: PlayerSubtitleStyle? = null
    private var injectedCues = emptyList<Cue>()
    private var boundView: PlayerView? = null
    private var mediaSession: MediaSession? = null
    private var tickerJob: Job? = null
    private var timeshiftJob: Job? = null
    private var videoDecoderName: String? = null
    private var audioDecoderName: String? = null
    /**
     * Counts falls from READY into buffering, and the value is reported in the stats.
     */
    private var videoStallCount = 0
    /**
     * Makes the first rendered frame of each prepare count as exactly one success for the decoder.
     */
    private var firstFrameLearned = false
    @Volatile
    private var lastVideoFrameAtMs: Long? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val player = exoPlayer ?: return
            // Reaching READY marks the stream as started and ends any retry run, so a later error
            // counts again from attempt 1.
            if (playbackState == Player.STATE_READY) {
                playbackStarted = true
                retryAttempt = 0
                _retryStatus.value = null
            }
            // Only a fall from READY counts as a stall, so the buffering right after a prepare is
            // not counted.
            if (playbackState == Player.STATE_BUFFERING && _playbackState.value == PlaybackState.READY) videoStallCount++
            // While a retry waits, the player sits idle but playback is still on its way.
            if (playbackState == Player.STATE_IDLE && retryJob?.isActive == true) return
            // Idle with an error on the player becomes ERROR. Plain idle, such as after stop,
            // stays IDLE.
            _playbackState.value = when (playbackState) {
                Player.STATE_BUFFERING -> PlaybackState.BUFFERING
                Player.STATE_READY -> PlaybackState.READY
                Player.STATE_ENDED -> PlaybackState.ENDED
                else -> if (player.playerError != null) PlaybackState.ERROR else PlaybackState.IDLE
            }
            // An unknown duration, as on live streams, is published as 0.
            _duration.value = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            // Updates the session's playing or paused state at once instead of waiting for the
            // next tick.
            updateMediaSession()
        }

        override fun onPlayerError(error: PlaybackException) = handlePlayerError(error)

        // Each change rebuilds all three lists, with ids of the form group:track, and marks the
        // tracks that are now selected.
        override fun onTracksChanged(tracks: Tracks) {
            _availableAudioTracks.value = tracksOf(tracks, C.TRACK_TYPE_AUDIO)
            _availableSubtitleTracks.value = tracksOf(tracks, C.TRACK_TYPE_TEXT)
            _availableVideoTracks.value = tracksOf(tracks, C.TRACK_TYPE_VIDEO)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _videoFormat.value = VideoFormat(videoSize.width, videoSize.height)
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            _mediaTitle.value = mediaMetadata.title?.toString()
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            _playbackSpeed.value = playbackParameters.speed
        }

        override fun onCues(cueGroup: CueGroup) {
            // The view shows the player's cues after this listener; injected cues go back on top.
            if (injectedCues.isNotEmpty()) boundView?.post { boundView?.subtitleView?.setCues(injectedCues) }
        }

        // Also stamps the frame time, so lastVideoFrameAgoMs counts from the first frame. The
        // success is stored against the video decoder's name and the current surface type.
        override fun onRenderedFirstFrame() {
            lastVideoFrameAtMs = SystemClock.elapsedRealtime()
            if (!firstFrameLearned) {
                firstFrameLearned = true
                learn(videoDecoderName, success = true)
            }
        }
    }

    private val analyticsListener = object : AnalyticsListener {
        // Names are kept for stats, snapshots and learned records; releasePlayer clears them.
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            videoDecoderName = decoderName
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            audioDecoderName = decoderName
        }
    }

    override fun prepare(streamInfo: StreamInfo) {
        // A new stream's size is its own, not the last one's, once it reports it.
        _videoFormat.value = VideoFormat()
        prepareInternal(streamInfo, playWhenReady = true, startPositionMs = null, isRetry = false)
    }

    override fun renewStreamUrl(streamInfo: StreamInfo) {
        val player = exoPlayer
        // Only a progressive file resumes where it was; other stream types start at their default
        // position. With no player, playback starts.
        val position = player?.currentPosition?.takeIf { currentResolvedStreamType == ResolvedStreamType.PROGRESSIVE }
        prepareInternal(streamInfo, player?.playWhenReady ?: true, position, isRetry = false)
    }

    /**
     * Buffers the stream without playing it, so no audio focus check is made.
     */
    override fun preload(streamInfo: StreamInfo) {
        prepareInternal(streamInfo, playWhenReady = false, startPositionMs = null, isRetry = false)
    }

    /** A retry keeps the attempt count; anything else starts a new generation that drops older retries and lookups. */
    internal fun prepareInternal(streamInfo: StreamInfo, playWhenReady: Boolean, startPositionMs: Long?, isRetry: Boolean) {
        if (!isRetry) {
            // A retry coroutine or lookup started before now carries the old value, so it can tell
            // that it is stale.
            retryGeneration++
            retryJob?.cancel()
            retryJob = null
            retryAttempt = 0
            lastRetryCategory = null
            _retryStatus.value = null
            // The same URL keeps its subtitles, which is how the re-prepare in addExternalSubtitle
            // keeps the list it just grew.
            if (streamInfo.url != lastMediaId) externalSubtitles = emptyList()
            // Each new generation reloads the known-bad decoders and surfaces from the store.
            lookUpKnownBadRecords()
        }
        // Cleared so that the next READY and the first frame of this prepare are what set them.
        playbackStarted = false
        firstFrameLearned = false
        lastStreamInfo = streamInfo
        lastMediaId = streamInfo.url
        // Must come before the data source is built, because dataSourceFactory reads it to choose
        // HTTP/1.1 for progressive files.
        currentResolvedStreamType = resolveStreamType(streamInfo.url)
        // Reuses the existing player; only the first prepare, or the first after a release, builds
        // one.
        val player = ensurePlayer()
        val mediaItem = MediaItem.Builder()
            .setUri(streamInfo.url)
            .setMediaId(streamInfo.url)
            .setSubtitleConfigurations(externalSubtitles)
            .build()
        // A null start position becomes TIME_UNSET, which starts the stream at its default
        // position.
        player.setMediaSource(
            // Downloaded files and content URIs are read from the device, streams through OkHttp.
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context, dataSourceFactory(streamInfo))).createMediaSource(mediaItem),
            startPositionMs ?: C.TIME_UNSET,
        )
        player.playWhenReady = playWhenReady
        player.prepare()
        // Uses the same check as play(), made only when playback was asked for.
        if (playWhenReady) checkAudioFocusGranted(player)
        // Published at once, so the UI shows loading before the listener reports the player's own
        // state.
        _playbackState.value = PlaybackState.BUFFERING
    }

    /**
     * Each prepare gets its own client from okHttpClient.newBuilder(). That client shares the base
     * client's connection pool and dispatcher but sets its proxy and protocols for this stream
     * only.
     */
    private fun dataSourceFactory(streamInfo: StreamInfo): OkHttpDataSource.Factory {
        val client = okHttpClient.newBuilder().apply {
            if (streamInfo.allowInvalidSsl) applyUnsafeTlsBypass()
            if (streamInfo.proxyHost.isNotBlank()) {
                // An unresolved address leaves the proxy's host name to be looked up when
                // connecting, not on the calling thread.
                proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(streamInfo.proxyHost, streamInfo.proxyPort)))
            }
            // Some VOD servers break HTTP/2 range requests.
            if (currentResolvedStreamType == ResolvedStreamType.PROGRESSIVE &&
                vodHttpProtocolMode == VodHttpProtocolMode.COMPATIBILITY_HTTP1
            ) {
                // Applies only when the stream resolved as progressive and the mode is
                // COMPATIBILITY_HTTP1; other streams keep the client's protocols.
                protocols(listOf(Protocol.HTTP_1_1))
            }
        }.build()
        // A blank or null user agent is passed as null, which keeps the library's default. The
        // stream's headers go on every request.
        return OkHttpDataSource.Factory(client)
            .setUserAgent(streamInfo.userAgent?.takeIf { it.isNotBlank() })
            .setDefaultRequestProperties(streamInfo.headers)
    }

    private fun ensurePlayer(): ExoPlayer {
        exoPlayer?.let { return it }
        // The plan fixes the sync sink and decoder modes when the player is built, so changing any
        // of them later goes through rebuildPlayer.
        val plan = PlaybackRendererPlan(
            useAudioVideoSyncSink = _audioVideoSyncEnabled.value,
            useVideoRendererWorkaround = videoDecoderMode == DecoderMode.COMPATIBILITY,
            audioExtensionRendererMode = audioDecoderMode,
            videoExtensionRendererMode = videoDecoderMode,
        )
        // The selectors read knownBadDecoderNames through a lambda each time they choose, so a
        // finished lookup affects the next decoder choice without a rebuild.
        val renderersFactory = PlaybackRenderersFactory(
            plan,
            this,
            PlaybackCodecSelector(audioDecoderMode) { knownBadDecoderNames },
            PlaybackCodecSelector(videoDecoderMode) { knownBadDecoderNames },
            context,
        ).setEnableDecoderFallback(true)
        // buildLoadControl reads bufferMode and the timeshift depth at this point, which is why a
        // change to either rebuilds the player.
        val player = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(buildLoadControl())
            .setBandwidthMeter(bandwidthMeter)
            .build()
        exoPlayer = player
        // The second argument lets the player handle audio focus itself unless bypassAudioFocus is
        // set.
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            !bypassAudioFocus,
        )
        player.addListener(listener)
        player.addAnalyticsListener(analyticsListener)
        // Stamped for every frame about to render, so a frozen picture shows up as a growing
        // lastVideoFrameAgoMs.
        player.setVideoFrameMetadataListener { _, _, _, _ -> lastVideoFrameAtMs = SystemClock.elapsedRealtime() }
        // A new player starts from defaults, so the speed, volume, track limits and seek mode held
        // by the engine are applied again.
        player.setPlaybackSpeed(_playbackSpeed.value)
        applyVolume()
        applyTrackParameters()
        applySeekParameters()
        // A view bound before the player existed, or before a rebuild, gets the new player.
        boundView?.player = player
        // The ticker and the timeshift collector are launched once and keep running across
        // rebuilds. release cancels them, and a later ensurePlayer starts them again.
        if (tickerJob?.isActive != true) tickerJob = scope.launch { tick() }
        if (timeshiftJob?.isActive != true) {
            timeshiftJob = scope.launch { timeshiftController.state.collect { collectTimeshiftState(this@Media3PlayerEngine, it) } }
        }
        updateMediaSession()
        return player
    }

    /** Buffer sizes by mode; a running timeshift keeps loading, paused or not, until its whole depth is held. */
    private fun buildLoadControl(): DefaultLoadControl {
        // Each pair is the minimum and maximum buffer in ms; AUTO uses the library defaults.
        val (minMs, maxMs) = when (bufferMode) {
            PlaybackBufferMode.SMALL -> 5_000 to 15_000
            PlaybackBufferMode.MEDIUM -> 15_000 to 50_000
            PlaybackBufferMode.LARGE -> 30_000 to 120_000
            PlaybackBufferMode.AUTO -> DefaultLoadControl.DEFAULT_MIN_BUFFER_MS to DefaultLoadControl.DEFAULT_MAX_BUFFER_MS
        }
        // Example: LARGE with an active 10-minute timeshift gives 600,000 ms for both bounds,
        // while without timeshift it stays 30,000 to 120,000. An active timeshift also puts time
        // before the byte limit.
        val timeshiftMs = timeshiftController.state.value.takeIf { it.active }?.depthMs?.toInt() ?: 0
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(maxOf(minMs, timeshiftMs), maxOf(maxMs, timeshiftMs), DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
            .setPrioritizeTimeOverSizeThresholds(timeshiftMs > 0)
            .build()
    }

    /** Builds the player again with the current plan and goes on with the same stream. */
    private fun rebuildPlayer() {
        // With no player yet, the new setting simply takes effect when ensurePlayer first builds
        // one.
        val player = exoPlayer ?: return
        val stream = lastStreamInfo
        val playWhenReady = player.playWhenReady
        // Read before release. Only progressive streams resume at their old position; others start
        // at their default position.
        val position = player.currentPosition.takeIf { currentResolvedStreamType == ResolvedStreamType.PROGRESSIVE }
        releasePlayer()
        // This is a non-retry prepare, so a pending retry is dropped and the attempt count starts
        // over.
        if (stream != null) prepareInternal(stream, playWhenReady, position, isRetry = false)
    }

    private fun releasePlayer() {
        // Bumped first, so a retry or lookup already in flight sees a stale generation.
        retryGeneration++
        retryJob?.cancel()
        retryJob = null
        boundView?.player = null
        // The listener comes off before release, so callbacks from the released player no longer
        // reach the engine's flows.
        exoPlayer?.run {
            removeListener(listener)
            release()
        }
        exoPlayer = null
        videoDecoderName = null
        audioDecoderName = null
        _isPlaying.value = false
        // With no player, updateMediaSession releases the session.
        updateMediaSession()
    }

    private fun handlePlayerError(error: PlaybackException) {
        // The category sets the retry delay and the attempt limit, and it is carried into the
        // retry status and the final error.
        val category = error.playbackErrorCategory()
        // A decoder failure is stored against the failing decoder and the current surface, whether
        // or not a retry follows.
        if (category == PlaybackErrorCategory.DECODER) learn(failedDecoderName(error), success = false)
        val stream = lastStreamInfo
        val nextAttempt = retryAttempt + 1
        // A null delay, like a missing stream, ends retrying and makes the error final.
        val delayMs = retryDelayMs(category, nextAttempt, fastRetryOnTransientFailures)
        if (stream == null || delayMs == null) {
            // The count is reset so the next prepare of any kind starts again from attempt 1.
            retryAttempt = 0
            _retryStatus.value = null
            _playbackState.value = PlaybackState.ERROR
            writeSupportSnapshot(error, category)
            // The message falls back to the error code name when it is blank or missing.
            _error.tryEmit(PlayerError(error.message?.takeIf { it.isNotBlank() } ?: error.errorCodeName, category))
            return
        }
        retryAttempt = nextAttempt
        lastRetryCategory = category
        _retryStatus.value = PlayerRetryStatus(nextAttempt, maxRetryAttempts(category), delayMs, category)
        // Playback stays shown as buffering while the retry waits, and the listener ignores the
        // idle state meanwhile.
        _playbackState.value = PlaybackState.BUFFERING
        // Captured now because the retry runs later, after the engine's fields may have changed.
        val started = playbackStarted
        // Example: a progressive file that had played and fails at 1:30 resumes at 90,000 ms. A
        // live stream, or one that never reached READY, starts at its default position.
        val seekPositionMs = exoPlayer?.currentPosition?.takeIf { started && currentResolvedStreamType == ResolvedStreamType.PROGRESSIVE }
        // The generation and the URL go with the retry, so they can be matched against what the
        // engine holds when the delay ends.
        val generation = retryGeneration
        val mediaId = stream.url
        retryJob = scope.launch {
            retryAfterPlaybackError(delayMs, generation, this@Media3PlayerEngine, mediaId, nextAttempt, category, stream, started, seekPositionMs)
        }
    }

    private fun writeSupportSnapshot(error: PlaybackException, category: PlaybackErrorCategory) {
        // No stream URL: it carries the provider's credentials.
        val report = buildString {
            appendLine("error=${error.errorCodeName} category=$category stream=$currentResolvedStreamType")
            appendLine("decoders video=$videoDecoderName audio=$audioDecoderName modes=$audioDecoderMode/$videoDecoderMode")
            appendLine("surface=${_renderSurfaceType.value} knownBadDecoders=$knownBadDecoderNames knownBadSurfaces=$knownBadSurfaceTypes")
        }
        // The store write runs on the IO dispatcher, off the main thread.
        scope.launch(Dispatchers.IO) { snapshotStore.write(report) }
    }

    /** Learned records count failures and successes of a decoder on the surface it rendered to. */
    internal fun isHighConfidenceKnownBad(record: PlaybackCompatibilityRecord): Boolean =
        record.failureCount >= KNOWN_BAD_MIN_FAILURES && record.failureCount > record.successCount

    /**
     * Nothing is stored without a decoder name, with memory turned off, or before a surface type
     * is known. The key is the decoder name and the surface type's name.
     */
    private fun learn(decoder: String?, success: Boolean) {
        if (decoder == null || !compatibilityMemoryEnabled) return
        val surface = _renderSurfaceType.value ?: return
        scope.launch { compatibilityStore.record(PlaybackCompatibilityRecord.Key(decoder, surface.name), success) }
    }

    // A decoder that fails to start has reported no name yet; its exception carries it.
    private fun failedDecoderName(error: PlaybackException): String? = when (val cause = error.cause) {
        is MediaCodecRenderer.DecoderInitializationException -> cause.codecInfo?.name
        is MediaCodecDecoderException -> cause.codecInfo?.name
        else -> null
    } ?: if (MimeTypes.isAudio((error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType)) audioDecoderName else videoDecoderName

    private fun lookUpKnownBadRecords() {
        // The generation is captured so that results arriving after a newer prepare can be told
        // apart.
        val generation = retryGeneration
        // Turning memory off clears both sets at once, so defaults apply to the next decoder
        // choice and the next view.
        if (!compatibilityMemoryEnabled) {
            knownBadDecoderNames = emptySet()
            knownBadSurfaceTypes = emptySet()
            updateRenderSurfaceType()
            return
        }
        scope.launch {
            refreshKnownBadRecords(generation, this@Media3PlayerEngine, compatibilityStore.records())
            // The surface type is worked out again after the records arrive, because a learned bad
            // SurfaceView moves AUTO to TextureView.
            updateRenderSurfaceType()
        }
    }

    /**
     * Explicit modes win over anything learned. createRenderView uses the result when the caller
     * gives no type.
     */
    private fun updateRenderSurfaceType() {
        _renderSurfaceType.value = when (surfaceMode) {
            PlayerSurfaceMode.SURFACE_VIEW -> PlayerRenderSurfaceType.SURFACE_VIEW
            PlayerSurfaceMode.TEXTURE_VIEW -> PlayerRenderSurfaceType.TEXTURE_VIEW
            PlayerSurfaceMode.AUTO -> if (PlayerRenderSurfaceType.SURFACE_VIEW.name in knownBadSurfaceTypes) {
                PlayerRenderSurfaceType.TEXTURE_VIEW
            } else {
                PlayerRenderSurfaceType.SURFACE_VIEW
            }
        }
    }

    /**
     * Runs once a second until release cancels the scope's children. Stats are published even
     * while there is no player.
     */
    private suspend fun tick() {
        while (true) {
            exoPlayer?.let { player ->
                _currentPosition.value = player.currentPosition
                player.duration.takeIf { it != C.TIME_UNSET }?.let { _duration.value = it }
                // The position and the timeshift window are refreshed every second, along with the
                // media session's position.
                syncTimeshiftState()
                updateMediaSession()
            }
            _playerStats.value = PlayerStats(
                videoDecoderName = videoDecoderName,
                audioDecoderName = audioDecoderName,
                audioOutputPath = audioOutputPreference.name.lowercase() + if (audioVideoSyncSinkActive) " + av offset" else "",
                compatibilityDecisionSource = if (knownBadDecoderNames.isEmpty() && knownBadSurfaceTypes.isEmpty()) "defaults" else "learned",
                activeDecoderPolicy = "audio ${audioDecoderMode.name.lowercase()}, video ${videoDecoderMode.name.lowercase()}",
                renderSurfaceType = _renderSurfaceType.value?.name,
                videoStallCount = videoStallCount,
                lastVideoFrameAgoMs = lastVideoFrameAtMs?.let { SystemClock.elapsedRealtime() - it },
                bandwidthEstimate = bandwidthMeter.bitrateEstimate,
                sampledAtMs = SystemClock.elapsedRealtime(),
            )
            delay(1_000)
        }
    }

    internal fun syncTimeshiftState() {
        // The controller gets the player's buffered duration, or 0 when there is no player.
        _timeshiftState.value = timeshiftController.current(exoPlayer?.totalBufferedDuration ?: 0L)
    }

    override fun play() {
        val player = exoPlayer ?: return
        // After stop or a final error the player is idle, so it prepares the media it still holds
        // before playing.
        if (player.playbackState == Player.STATE_IDLE && lastStreamInfo != null) player.prepare()
        player.play()
        checkAudioFocusGranted(player)
    }

    // The player takes back a request to play when the audio focus it asks for is refused.
    private fun checkAudioFocusGranted(player: ExoPlayer) {
        if (!player.playWhenReady) _audioFocusDenied.tryEmit(Unit)
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    override fun stop() {
        // Pending retries are cancelled and older lookups see a stale generation. The player and
        // the last stream are kept, so play() can start again.
        retryGeneration++
        retryJob?.cancel()
        retryJob = null
        _retryStatus.value = null
        timeshiftController.stop()
        exoPlayer?.stop()
        _playbackState.value = PlaybackState.IDLE
    }

    override fun release() {
        // Timeshift stops before the player goes. Only the scope's children are cancelled, so a
        // later prepare can build a fresh player and restart the ticker and collectors.
        timeshiftController.stop()
        releasePlayer()
        scope.coroutineContext.cancelChildren()
        // With the last stream cleared, play() and rebuilds do nothing until the next prepare.
        lastStreamInfo = null
        lastMediaId = null
        _retryStatus.value = null
        _playbackState.value = PlaybackState.IDLE
    }

    override fun setCompatibilityMemoryEnabled(enabled: Boolean) {
        // Turning memory on takes effect at the next non-retry prepare, which runs the lookup;
        // turning it off clears the sets now.
        compatibilityMemoryEnabled = enabled
        if (!enabled) lookUpKnownBadRecords()
    }

    override fun clearLearnedPlaybackCompatibility() {
        // The in-memory sets are cleared right away, and the stored records are cleared in the
        // background.
        knownBadDecoderNames = emptySet()
        knownBadSurfaceTypes = emptySet()
        updateRenderSurfaceType()
        scope.launch { compatibilityStore.clear() }
    }

    override fun setSubtitleStyle(style: PlayerSubtitleStyle) {
        // Kept so that views bound later get the same style.
        subtitleStyle = style
        boundView?.let(::applySubtitleStyle)
    }

    private fun applySubtitleStyle(view: PlayerView) {
        val style = subtitleStyle ?: return
        val subtitleView = view.subtitleView ?: return
        // Edges are off and the window is transparent; only the text and background colours come
        // from the style.
        subtitleView.setStyle(
            CaptionStyleCompat(style.textColor, style.backgroundColor, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null),
        )
        // Example: a textScale of 1.5 draws subtitles at one and a half times the default size
        // fraction.
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * style.textScale)
    }

    override fun setInjectedSubtitleCues(cues: List<Cue>) {
        // Injected cues replace what the view shows. They are put back after every player cue
        // update and on each bind.
        injectedCues = cues
        boundView?.subtitleView?.setCues(cues)
    }

    override fun clearInjectedSubtitleCues() {
        injectedCues = emptyList()
        // Restores whatever the player is showing now, or nothing when there is no player.
        boundView?.subtitleView?.setCues(exoPlayer?.currentCues?.cues ?: emptyList())
    }

    override fun setSurfaceMode(mode: PlayerSurfaceMode) {
        // Only the published type changes; createRenderView reads it for the next view.
        surfaceMode = mode
        updateRenderSurfaceType()
    }

    override fun setPreferredAudioLanguage(languageTag: String) {
        // A blank tag clears the preference.
        preferredAudioLanguage = languageTag.takeIf { it.isNotBlank() }
        applyTrackParameters()
    }

    override fun setPlaybackBufferMode(mode: PlaybackBufferMode) {
        // An unchanged mode returns early, because any change releases the player and prepares the
        // stream again.
        if (mode == bufferMode) return
        bufferMode = mode
        rebuildPlayer()
    }

    override fun setNetworkQualityPreferences(wifiMaxHeight: Int?, ethernetMaxHeight: Int?) {
        this.wifiMaxHeight = wifiMaxHeight
        this.ethernetMaxHeight = ethernetMaxHeight
        applyTrackParameters()
    }

    fun setConstrainResolutionForMultiView(enabled: Boolean) {
        // While on, video is capped at MULTIVIEW_MAX_HEIGHT lines.
        constrainResolutionForMultiView = enabled
        applyTrackParameters()
    }

    private fun applyTrackParameters() {
        val player = exoPlayer ?: return
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Any network not reported as Ethernet, including no network at all, uses the Wi-Fi cap.
        val ethernet = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        // Example: on Wi-Fi with a 1080 cap and multiview on, the cap is 720. With no caps set,
        // the limit is Int.MAX_VALUE, which means no limit.
        val maxHeight = listOfNotNull(
            if (ethernet) ethernetMaxHeight else wifiMaxHeight,
            MULTIVIEW_MAX_HEIGHT.takeIf { constrainResolutionForMultiView },
        ).minOrNull() ?: Int.MAX_VALUE
        // Passthrough prefers the compressed surround formats, disabling it prefers formats
        // decoded on the device, and AUTO sets no preference.
        val audioMimeTypes = when (audioOutputPreference) {
            AudioOutputPreference.PREFER_PASSTHROUGH -> PASSTHROUGH_MIME_TYPES
            AudioOutputPreference.DISABLE_PASSTHROUGH -> DECODED_MIME_TYPES
            AudioOutputPreference.AUTO -> emptyArray()
        }
        // Built on the current parameters, so the overrides and disabled types set by selectTrack
        // survive.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(Int.MAX_VALUE, maxHeight)
            .setPreferredAudioLanguage(preferredAudioLanguage)
            .setPreferredAudioMimeTypes(*audioMimeTypes)
            .build()
    }

    override fun setScrubbingMode(enabled: Boolean) {
        scrubbing = enabled
        applySeekParameters()
    }

    // While scrubbing, seeks land on key frames so each one shows quickly.
    private fun applySeekParameters() {
        exoPlayer?.setSeekParameters(if (scrubbing) SeekParameters.CLOSEST_SYNC else SeekParameters.DEFAULT)
    }

    override fun setVodHttpProtocolMode(mode: VodHttpProtocolMode) {
        // Read only when the next data source is built, so the stream already playing keeps its
        // protocols.
        vodHttpProtocolMode = mode
    }

    override fun setMuted(muted: Boolean) {
        _isMuted.value = muted
        applyVolume()
    }

    override fun toggleMute() = setMuted(!_isMuted.value)

    override fun setVolume(volume: Float) {
        // Out-of-range values are clamped, so 1.4 becomes 1.0.
        this.volume = volume.coerceIn(0f, 1f)
        applyVolume()
    }

    private fun applyVolume() {
        // Muting zeroes the player's volume but keeps the stored level, so unmuting restores it.
        exoPlayer?.volume = if (_isMuted.value) 0f else volume
    }

    override fun setAudioVideoOffsetMs(offsetMs: Int) {
        _audioVideoOffsetMs.value = offsetMs
        audioVideoOffsetUs.set(offsetMs * 1_000L)
    }

    override fun setAudioVideoSyncEnabled(enabled: Boolean) {
        if (_audioVideoSyncEnabled.value == enabled) return
        _audioVideoSyncEnabled.value = enabled
        // The offset sink exists only in a player built with it.
        if (exoPlayer != null && audioVideoSyncSinkActive != enabled) rebuildPlayer()
    }

    override fun setAudioOutputPreference(preference: AudioOutputPreference) {
        audioOutputPreference = preference
        applyTrackParameters()
    }

    override fun setMediaSessionEnabled(enabled: Boolean) {
        mediaSessionEnabled = enabled
        updateMediaSession()
    }

    fun setBypassAudioFocus(bypass: Boolean) {
        bypassAudioFocus = bypass
        // Applied to a running player with its current attributes; a rebuilt player gets the
        // setting from ensurePlayer.
        exoPlayer?.let { it.setAudioAttributes(it.audioAttributes, !bypass) }
    }

    /** A session lets the remote's media keys and the system reach the playing engine. */
    private fun updateMediaSession() {
        // Called on every tick and on every change of playing state. The session is made when
        // first needed and released when sessions are disabled or there is no player.
        val player = exoPlayer
        if (!mediaSessionEnabled || player == null) {
            mediaSession?.release()
            mediaSession = null
            return
        }
        val session = mediaSession ?: MediaSession(context, "BririRoPlayer").also { session ->
            session.setCallback(object : MediaSession.Callback() {
                // The remote's play, pause and stop come back to the engine's own methods, so they
                // act on whichever player the engine holds.
                override fun onPlay() = play()
                override fun onPause() = pause()
                override fun onStop() = stop()
            })
            session.isActive = true
            mediaSession = session
        }
        // Position and speed are read from the player on each call, so the system sees values at
        // most about a second old while the ticker runs.
        session.setPlaybackState(
            SessionPlaybackState.Builder()
                .setActions(SessionPlaybackState.ACTION_PLAY or SessionPlaybackState.ACTION_PAUSE or SessionPlaybackState.ACTION_PLAY_PAUSE or SessionPlaybackState.ACTION_STOP)
                .setState(
                    if (player.isPlaying) SessionPlaybackState.STATE_PLAYING else SessionPlaybackState.STATE_PAUSED,
                    player.currentPosition,
                    player.playbackParameters.speed,
                )
                .build(),
        )
    }

    override fun startLiveTimeshift(streamInfo: StreamInfo, channelKey: String, config: TimeshiftConfig) {
        // Depths are compared around the start because only a changed depth needs a new load
        // control.
        val depthBefore = timeshiftController.state.value.takeIf { it.active }?.depthMs
        timeshiftController.start(channelKey, config)
        val depthAfter = timeshiftController.state.value.takeIf { it.active }?.depthMs
        when {
            // A different URL gets a fresh player built with the timeshift-sized buffer and then
            // starts the stream.
            streamInfo.url != lastMediaId -> {
                releasePlayer()
                prepare(streamInfo)
            }
            // The same URL with a new depth keeps the stream but rebuilds the player. The same URL
            // and depth leaves the player alone.
            depthBefore != depthAfter -> rebuildPlayer()
        }
    }

    override fun stopLiveTimeshift() {
        val wasActive = timeshiftController.state.value.active
        timeshiftController.stop()
        // The memory that held the window is given back by a player with the usual buffer.
        if (wasActive) rebuildPlayer()
    }

    override fun pauseTimeshift() {
        timeshiftController.pause()
        exoPlayer?.pause()
    }

    override fun resumeTimeshift() {
        timeshiftController.resume()
        exoPlayer?.play()
    }

    /** A live stream cannot seek forward in its buffer, so the live edge is a fresh start of the stream. */
    override fun seekToLiveEdge() {
        timeshiftController.goLive()
        val stream = lastStreamInfo ?: return
        // This is a non-retry prepare, so pending retries are dropped and playback starts at the
        // default position.
        prepareInternal(stream, playWhenReady = true, startPositionMs = null, isRetry = false)
    }

    override fun seekForward(ms: Long) {
        val player = exoPlayer ?: return
        val target = player.currentPosition + ms
        // Clamped to the duration when it is known; a stream without one seeks to the raw target.
        player.seekTo(player.duration.takeIf { it != C.TIME_UNSET }?.let { minOf(target, it) } ?: target)
        timeshiftController.seekBy(ms)
    }

    // The window moves by the seek made, which stops at the start of what the player holds.
    override fun seekBackward(ms: Long) {
        val player = exoPlayer ?: return
        val from = player.currentPosition
        // Example: 3 s in, seeking back 10 s lands at 0 and moves the window back by 3 s.
        player.seekTo((from - ms).coerceAtLeast(0))
        timeshiftController.seekBy(-minOf(ms, from))
    }

    override fun seekTo(positionMs: Long) {
        // Negative positions become 0.
        exoPlayer?.seekTo(positionMs.coerceAtLeast(0))
    }

    override fun selectAudioTrack(trackId: String) = selectTrack(C.TRACK_TYPE_AUDIO, trackId)

    override fun selectSubtitleTrack(trackId: String) = selectTrack(C.TRACK_TYPE_TEXT, trackId)

    override fun selectVideoTrack(trackId: String) = selectTrack(C.TRACK_TYPE_VIDEO, trackId)

    /** An id that names no track of the type turns the type off (used for "subtitles off"). */
    private fun selectTrack(type: Int, trackId: String) {
        val player = exoPlayer ?: return
        // Example: "2:1" gives group 2, track 1, while "off" or any id without two numbers gives
        // nulls.
        val (groupIndex, trackIndex) = trackId.split(':').map { it.toIntOrNull() }.let { it.getOrNull(0) to it.getOrNull(1) }
        // The group must exist in the current tracks and be of the asked type; otherwise the type
        // is turned off.
        val group = groupIndex?.let { player.currentTracks.groups.getOrNull(it) }?.takeIf { it.type == type }
        val parameters = player.trackSelectionParameters.buildUpon()
        if (group == null || trackIndex == null || trackIndex !in 0 until group.length) {
            parameters.setTrackTypeDisabled(type, true)
        } else {
            // Turns the type back on and pins the one track, replacing any earlier override for
            // that type.
            parameters.setTrackTypeDisabled(type, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        }
        player.trackSelectionParameters = parameters.build()
    }

    private fun tracksOf(tracks: Tracks, type: Int): List<PlayerTrack> =
        tracks.groups.withIndex().filter { it.value.type == type }.flatMap { (groupIndex, group) ->
            (0 until group.length).map { trackIndex ->
                val format = group.getTrackFormat(trackIndex)
                // Group indexes count all groups, not only those of this type, which matches what
                // selectTrack looks up. The third group with neither label nor language reads
                // "Track 3".
                PlayerTrack(
                    id = "$groupIndex:$trackIndex",
                    label = format.label ?: format.language ?: "Track ${groupIndex + 1}",
                    language = format.language,
                    selected = group.isTrackSelected(trackIndex),
                )
            }
        }

    override fun setPlaybackSpeed(speed: Float) {
        // The flow is set at once, and the listener sets it again when the player applies the
        // speed.
        _playbackSpeed.value = speed
        exoPlayer?.setPlaybackSpeed(speed)
    }

    override fun setDecoderModes(audioMode: DecoderMode, videoMode: DecoderMode) {
        // Unchanged modes return early; any change rebuilds the player.
        if (audioMode == audioDecoderMode && videoMode == videoDecoderMode) return
        audioDecoderMode = audioMode
        videoDecoderMode = videoMode
        rebuildPlayer()
    }

    /**
     * SOFTWARE puts extension decoders before platform ones, HARDWARE leaves them out, and AUTO
     * and COMPATIBILITY keep them as a fallback.
     */
    internal fun toMedia3ExtensionRendererMode(mode: DecoderMode): Int = when (mode) {
        DecoderMode.SOFTWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        DecoderMode.HARDWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        DecoderMode.AUTO, DecoderMode.COMPATIBILITY -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    }

    override fun setFastRetryOnTransientFailures(enabled: Boolean) {
        // Read by the next retryDelayMs call in handlePlayerError.
        fastRetryOnTransientFailures = enabled
    }

    override fun setLiveAudioTap(tap: LiveAudioTap?) {
        liveAudioTap = tap
    }

    override fun createRenderView(
        context: Context,
        resizeMode: PlayerSurfaceResizeMode,
        surfaceType: PlayerRenderSurfaceType?,
    ): View {
        // A null or AUTO request uses the engine's current surface type, which may be TextureView
        // after learning.
        val type = surfaceType?.takeIf { it != PlayerRenderSurfaceType.AUTO } ?: _renderSurfaceType.value
        val layout = if (type == PlayerRenderSurfaceType.TEXTURE_VIEW) R.layout.player_texture_view else R.layout.player_surface_view
        // Inflated without a parent and bound at once, so the caller only has to add it to a
        // layout.
        return LayoutInflater.from(context).inflate(layout, null).also { bindRenderView(it, resizeMode) }
    }

    override fun bindRenderView(renderView: View, resizeMode: PlayerSurfaceResizeMode) {
        // Anything other than a PlayerView is ignored.
        val view = renderView as? PlayerView ?: return
        // Only one view shows the player, so the previously bound view is detached before the new
        // one takes it.
        if (boundView !== view) boundView?.player = null
        boundView = view
        view.resizeMode = when (resizeMode) {
            PlayerSurfaceResizeMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            PlayerSurfaceResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            PlayerSurfaceResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        // Skips setting the same player again.
        if (view.player !== exoPlayer) view.player = exoPlayer
        applySubtitleStyle(view)
        if (injectedCues.isNotEmpty()) view.subtitleView?.setCues(injectedCues)
    }

    override fun clearRenderBinding() {
        boundView?.player = null
        boundView = null
    }

    override fun releaseRenderView(renderView: View) {
        // A view that is not the bound one just loses its player; the bound one also clears the
        // engine's binding.
        if (renderView === boundView) clearRenderBinding() else (renderView as? PlayerView)?.player = null
    }

    /** The stream is prepared again with the subtitle beside it, where it was. */
    override fun addExternalSubtitle(subtitleUri: Uri, language: String) {
        // Example: "movie.VTT" gives WebVTT, "ep1.dfxp" gives TTML, and a name without a known
        // extension falls back to SubRip.
        val mimeType = when (subtitleUri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()) {
            "vtt" -> MimeTypes.TEXT_VTT
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "ttml", "xml", "dfxp" -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
        // Marked default so the player picks it. Each call adds one more, and the list lasts until
        // a different URL is prepared.
        externalSubtitles = externalSubtitles + MediaItem.SubtitleConfiguration.Builder(subtitleUri)
            .setMimeType(mimeType)
            .setLanguage(language)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()
        val stream = lastStreamInfo ?: return
        val player = exoPlayer
        // Unlike renewStreamUrl, the position is kept for any stream type; with no player,
        // playback starts from the default position.
        prepareInternal(stream, player?.playWhenReady ?: true, player?.currentPosition, isRetry = false)
    }

    private companion object {
        /**
         * Example: 2 failures against 1 success marks a decoder as known bad, but 2 against 2 does
         * not.
         */
        const val KNOWN_BAD_MIN_FAILURES = 2
        const val MULTIVIEW_MAX_HEIGHT = 720
        val PASSTHROUGH_MIME_TYPES = arrayOf(MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_AC3, MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_TRUEHD)
        val DECODED_MIME_TYPES = arrayOf(MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_VORBIS)
    }
}
