/*
 * Drives one player screen: open takes a route request and either builds the live group list and
 * recent channels and then resolves and starts the chosen channel, or starts a movie or episode
 * with its resume point. Each start bumps prepareRequestVersion, and every coroutine that suspends
 * captures that number and drops its result once a newer channel or title has bumped it. The init
 * block feeds the single engine's state, errors, retries, stats, timeshift and the stored
 * preferences into the collector objects it names. Notices, the zap watchdog, VOD progress saving,
 * the up-next countdown, the sleep timer and the catalog hold each run as their own job, which the
 * next action cancels or replaces.
 */
package com.bririro.app.ui.screens.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.cast.CastMediaRequestFactory
import com.bririro.app.cast.CastMediaRequestResult
import com.bririro.app.cast.CastPlaybackCoordinator
import com.bririro.app.cast.CastPlaybackEvent
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.remote.stalker.StalkerTrafficCoordinator
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.CombinedM3uRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.SeriesRepositoryImpl
import com.bririro.domain.manager.ParentalControlManager
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.CombinedCategory
import com.bririro.domain.model.CombinedM3uProfileMember
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.EpisodeRouteIdentity
import com.bririro.domain.model.ExternalPlaybackMode
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Result
import com.bririro.domain.model.StreamInfo
import com.bririro.domain.util.AdultContentVisibilityPolicy
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerError
import com.bririro.player.PlayerRetryStatus
import com.bririro.player.playback.PlaybackErrorCategory
import com.bririro.player.timeshift.LiveTimeshiftState
import com.bririro.player.timeshift.TimeshiftConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.jvm.internal.Ref

/**
 * Plays a live channel within its group, or a movie or an episode, on the app's engine. Most of the
 * state is written by the collectors beside this file, so it is internal.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class PlayerViewModel(
    val playerEngine: PlayerEngine,
    internal val channelRepository: ChannelRepositoryImpl,
    internal val seriesRepository: SeriesRepositoryImpl,
    internal val combinedM3uRepository: CombinedM3uRepository,
    private val favoriteRepository: FavoriteRepositoryImpl,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    internal val preferencesRepository: PreferencesRepository,
    internal val okHttpClient: OkHttpClient,
    private val recordingItems: Flow<List<RecordingItem>>,
    private val castCoordinator: CastPlaybackCoordinator,
    private val castMediaRequestFactory: CastMediaRequestFactory,
    private val parentalControlManager: ParentalControlManager,
    /** The channel whose live preview [playerEngine] already plays, handed over from Home or the guide. */
    private var handedOffChannelId: Long? = null,
) : ViewModel() {
    // The engine never changes for this view model; the collectors still take it as a flow.
    private val activeEngine: Flow<PlayerEngine> = flowOf(playerEngine)

    // Decoders and surface
    internal var preferredAudioDecoderMode = DecoderMode.AUTO
    internal var preferredVideoDecoderMode = DecoderMode.AUTO
    /**
     * Set when a decoder error switched both decoders to software; handlePlaybackError makes that
     * retry only once per channel or title, and endSoftwareDecoderFallback clears the flag and
     * restores the preferred modes when the next one starts.
     */
    internal var hasRetriedWithSoftwareDecoder = false
    internal var preferredSurfaceMode = PlayerSurfaceMode.AUTO

    // Timeshift, AV sync, diagnostics, preferences
    internal var timeshiftConfig: TimeshiftConfig? = null
    /**
     * applyTimeshiftState writes only available, paused and behindLiveMs here; its copy leaves
     * enabled and depthMs as they are.
     */
    internal val _timeshiftUiState = MutableStateFlow(PlayerTimeshiftUiState())
    val timeshiftUiState: StateFlow<PlayerTimeshiftUiState> = _timeshiftUiState
    /**
     * Its effectiveOffsetMs is the base that nudgeAudioVideoOffset starts from when no preview is
     * set, and the value that saveAudioVideoOffset stores.
     */
    internal val _audioVideoOffsetUiState = MutableStateFlow(PlayerAudioVideoOffsetUiState())
    val audioVideoOffsetUiState: StateFlow<PlayerAudioVideoOffsetUiState> = _audioVideoOffsetUiState
    /**
     * null means no preview is set. It is one of the five inputs of the offset combine in init;
     * nudges build on it, and a save or reset sets it back to null.
     */
    internal val audioVideoOffsetPreviewMs = MutableStateFlow<Int?>(null)
    /**
     * updateDecoderModes writes only the two mode names into this state.
     */
    internal val _playerDiagnostics = MutableStateFlow(PlayerDiagnosticsUiState())
    val playerDiagnostics: StateFlow<PlayerDiagnosticsUiState> = _playerDiagnostics
    /**
     * startPlayback reads its externalPlaybackMode on each start to choose between handing the URL
     * out and preparing the engine.
     */
    internal val _playerPreferencesUiState = MutableStateFlow(PlayerPreferencesUiState())
    /** The stream handed to another app while playback is external; the screen launches it. */
    private val _externalStreamUrl = MutableStateFlow<String?>(null)
    val externalStreamUrl: StateFlow<String?> = _externalStreamUrl

    // Timeouts, in ms
    internal var playerControlsTimeoutMs = 5_000L
    internal var liveOverlayTimeoutMs = 5_000L
    /**
     * showPlayerNotice reads this as its default argument at each call, so a changed value applies
     * to the next notice and not to one already counting down.
     */
    internal var playerNoticeTimeoutMs = 5_000L
    internal var diagnosticsTimeoutMs = 15_000L

    // Notices and errors
    private val _notice = MutableStateFlow<PlayerNotice?>(null)
    val notice: StateFlow<PlayerNotice?> = _notice
    /**
     * Holds the single pending auto-dismiss. Each new notice cancels it, so an older timer never
     * clears a newer notice early.
     */
    private var noticeJob: Job? = null
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // Playback lifecycle
    internal var lastObservedPlaybackState: PlaybackState? = null
    /**
     * startPlayback stamps this with the prepare version of the stream it begins.
     */
    internal var readySideEffectsRequestVersion = 0L
    /**
     * Bumped by playChannel and prepareVod. For example, zapping to a second channel moves it from
     * 3 to 4 before the first channel's stream info arrives, so that result sees 3 != 4 and is
     * dropped.
     */
    internal var prepareRequestVersion = 0L
    internal var zapBufferWatchdogJob: Job? = null
    internal var currentContentType = ContentType.LIVE
    /**
     * playChannel sets this back to false for each channel it starts.
     */
    internal var livePlaybackReadyForCurrentSession = false
    /**
     * The stream last started. The decoder retry, the HTTP probe, cast and live timeshift all read
     * it, and it stays set when playback is handed to another app.
     */
    private var currentStreamInfo: StreamInfo? = null
    /**
     * Compared whole by open; playUpNext sets it to null before it reopens.
     */
    private var request: PlayerRequest? = null
    private var catalogHoldJob: Job? = null

    // Playlist
    internal var channelNumberingMode = ChannelNumberingMode.GROUP
    /**
     * zapBy steps through this list, and playChannel looks the channel's index up in it.
     */
    internal var channelList: List<Channel> = emptyList()
    internal val currentChannelFlowList = MutableStateFlow<List<Channel>>(emptyList())
    internal val currentChannelFlow = MutableStateFlow<Channel?>(null)
    val currentChannel: StateFlow<Channel?> = currentChannelFlow
    /** The variants of the playing channel's row, itself included; the controls offer them when there are two or more. */
    val channelVariants: StateFlow<List<Channel>> = currentChannelFlow
        .flatMapLatest { channel -> channel?.let(channelRepository::getVariants) ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val channels: StateFlow<List<Channel>> = currentChannelFlowList
    /**
     * -1 means nothing has been opened yet; maybeStartLiveTimeshift refuses to start while it
     * holds that value.
     */
    internal var currentContentId = -1L
    /**
     * -1 when the playing channel is not in channelList, for example when it was filtered out or
     * the list has not loaded yet.
     */
    internal var currentChannelIndex = -1
    internal var currentStreamUrl: String? = null
    /**
     * Holds the number the screen shows, as resolveChannelNumber computes it; 0 under the HIDDEN
     * numbering mode.
     */
    internal val displayChannelNumberFlow = MutableStateFlow(0)
    val displayChannelNumber: StateFlow<Int> = displayChannelNumberFlow

    // Combined M3U
    internal var currentCombinedSourceFilterProviderId: Long? = null
    internal var currentCombinedProfileMembers: List<CombinedM3uProfileMember> = emptyList()
    internal var combinedCategoriesById: Map<Long, CombinedCategory> = emptyMap()

    // Recents, categories, recordings
    internal val recentChannelsFlow = MutableStateFlow<List<Channel>>(emptyList())
    val recentChannels: StateFlow<List<Channel>> = recentChannelsFlow
    internal val availableCategoriesFlow = MutableStateFlow<List<Category>>(emptyList())
    internal val _lastVisitedCategory = MutableStateFlow<Category?>(null)
    internal val _recordingItems = MutableStateFlow<List<RecordingItem>>(emptyList())
    /**
     * refreshCurrentChannelRecording keeps this at the status of the playing channel's recording,
     * or null when the channel has none.
     */
    private val _currentChannelRecording = MutableStateFlow<RecordingStatus?>(null)
    val currentChannelRecording: StateFlow<RecordingStatus?> = _currentChannelRecording

    // Series and VOD
    internal var currentSeriesId: Long? = null
    /**
     * Set only for series episodes, to the episode's content id; it is null for movies.
     */
    internal var currentStableEpisodeId: Long? = null
    internal var currentSeasonNumber: Int? = null
    internal var currentEpisodeNumber: Int? = null
    private val _resumePrompt = MutableStateFlow<PlayerResumePrompt?>(null)
    val resumePrompt: StateFlow<PlayerResumePrompt?> = _resumePrompt
    private val _upNext = MutableStateFlow<UpNextEpisode?>(null)
    val upNext: StateFlow<UpNextEpisode?> = _upNext
    private val _autoPlayCountdownSeconds = MutableStateFlow<Int?>(null)
    val autoPlayCountdownSeconds: StateFlow<Int?> = _autoPlayCountdownSeconds
    /**
     * The up-next countdown. playUpNext and cancelAutoPlay cancel it, and a new ended event
     * replaces it.
     */
    private var autoPlayJob: Job? = null

    // Sleep timer: a warning a minute before playback stops after long idle.
    private val _sleepTimerWarning = MutableStateFlow(false)
    val sleepTimerWarning: StateFlow<Boolean> = _sleepTimerWarning
    private var sleepTimerJob: Job? = null

    // Cast: the session's latest event, or a refusal of what plays here.
    private val _castEvent = MutableStateFlow<CastPlaybackEvent?>(null)
    val castEvent: StateFlow<CastPlaybackEvent?> = _castEvent

    /**
     * activeEngine emits once, so each transformLatest below runs a single inner transform for as
     * long as viewModelScope lives.
     */
    init {
        // Each playback state of the engine goes to PlaybackStateCollector with this view model.
        viewModelScope.launch {
            activeEngine.transformLatest { emitPlaybackStateOf<PlaybackState>(it) }.collect(PlaybackStateCollector(this@PlayerViewModel))
        }
        // Engine errors, retry attempts and audio-focus refusals each go to their own collector.
        viewModelScope.launch { activeEngine.transformLatest { emitEngineErrors(it) }.collect(PlaybackErrorCollector(this@PlayerViewModel)) }
        viewModelScope.launch { activeEngine.transformLatest { emitRetryStatus(it) }.collect(RetryStatusCollector(this@PlayerViewModel)) }
        viewModelScope.launch { activeEngine.transformLatest { emitAudioFocusDenied(it) }.collect(AudioFocusDeniedCollector(this@PlayerViewModel)) }
        // The transform and the two counters are created once for this collector and shared by all
        // of its emissions.
        viewModelScope.launch {
            val statsTransform = PlayerStatsTransform()
            activeEngine.transformLatest { statsTransform(this, it) }
                .collect(PlayerStatsCollector(this@PlayerViewModel, Ref.IntRef(), Ref.BooleanRef()))
        }
        viewModelScope.launch {
            activeEngine.transformLatest { emitTimeshiftStateOf<LiveTimeshiftState>(it) }.collect(ApplyTimeshiftStateCollector(this@PlayerViewModel))
        }
        // Each engine setting gets its own coroutine in applyPlayerSettings.
        applyPlayerSettings()
        viewModelScope.launch { preferencesRepository.playerExternalPlaybackMode.collect(ExternalPlaybackModeCollector(this@PlayerViewModel)) }
        // The three timeshift preferences make one config; distinctUntilChanged keeps an equal
        // config, emitted again when one input repeats, from reaching the collector twice.
        viewModelScope.launch {
            combine(
                preferencesRepository.playerTimeshiftEnabled,
                preferencesRepository.playerTimeshiftDepthMinutes,
                preferencesRepository.playerTimeshiftBackend,
                TimeshiftConfigCombiner(),
            ).distinctUntilChanged().collect(TimeshiftConfigCollector(this@PlayerViewModel))
        }
        // The four timeout preferences, stored in seconds, are combined through toPlayerUiTimeouts
        // into one value.
        viewModelScope.launch {
            combine(
                preferencesRepository.playerControlsTimeoutSeconds, preferencesRepository.playerLiveOverlayTimeoutSeconds,
                preferencesRepository.playerNoticeTimeoutSeconds, preferencesRepository.playerDiagnosticsTimeoutSeconds,
                ::toPlayerUiTimeouts,
            ).collect(UiTimeoutsCollector(this@PlayerViewModel))
        }
        // transformLatest drops the offset lookup of the previous channel as soon as the channel
        // changes, so a late value for an old channel never enters the combine.
        viewModelScope.launch {
            val channelOffset = currentChannelFlow.transformLatest<Channel?, Long?> { ChannelIdMapCollector<Channel?>(this).emit(it) }
                .transformLatest { emitChannelAudioVideoOffset(it, this@PlayerViewModel) }
            // Any change to the global offset, the channel offset, the preview, the engine's sync
            // switch or the engine rebuilds the snapshot that AudioVideoOffsetApplier receives.
            combine(
                preferencesRepository.playerAudioVideoOffsetMs, channelOffset, audioVideoOffsetPreviewMs,
                activeEngine.transformLatest { emitEngineAudioVideoSync(it) }, activeEngine,
            ) { global, channel, preview, enabled, engine -> buildAudioVideoOffsetSnapshot(global, channel, preview, enabled, engine) }
                .collect(AudioVideoOffsetApplier(this@PlayerViewModel))
        }
        // Each value of currentChannelFlow passes through ChannelIdMapper into
        // PreviewOffsetResetCollector.
        viewModelScope.launch { currentChannelFlow.collect(ChannelIdMapper(PreviewOffsetResetCollector(this@PlayerViewModel))) }
        viewModelScope.launch { recordingItems.collect(RecordingItemsCollector(this@PlayerViewModel)) }
        // _castEvent holds the coordinator's latest event, and cast() also writes refusals into
        // it.
        viewModelScope.launch { castCoordinator.events.collect { _castEvent.value = it } }
    }

    /** The settings that reach the running engine. */
    private fun applyPlayerSettings() {
        // Each setting below is combined with activeEngine, so a preference change reaches the
        // engine without restarting playback.
        val prefs = preferencesRepository
        viewModelScope.launch {
            val style = combine(prefs.playerSubtitleTextScale, prefs.playerSubtitleTextColor, prefs.playerSubtitleBackgroundColor, ::buildSubtitleStyle)
            combine(style, activeEngine, ::pairEngineAndStyle).collect(SubtitleStyleApplier)
        }
        viewModelScope.launch {
            val modes = combine(prefs.playerAudioDecoderMode, prefs.playerVideoDecoderMode, DecoderModePairCombiner())
            combine(modes, activeEngine, DecoderModesWithEngine()::invoke).collect(DecoderModesCollector(this@PlayerViewModel))
        }
        viewModelScope.launch {
            combine(prefs.playerSurfaceMode, activeEngine, SurfaceModeWithEngine()::invoke).collect(SurfaceModeCollector(this@PlayerViewModel))
        }
        viewModelScope.launch { combine(prefs.playerPlaybackBufferMode, activeEngine, BufferModeWithEngine()::invoke).collect(BufferModeCollector) }
        viewModelScope.launch { combine(prefs.playerVodHttpProtocolMode, activeEngine, VodProtocolWithEngine()::invoke).collect(VodProtocolCollector) }
        viewModelScope.launch { combine(prefs.playerAudioOutputPreference, activeEngine, AudioOutputWithEngine()::invoke).collect(AudioOutputCollector) }
        viewModelScope.launch { combine(prefs.playerMediaSessionEnabled, activeEngine, ::pairMediaSessionState).collect(MediaSessionEnabler) }
        viewModelScope.launch { combine(prefs.playerFastRetryOnTransientFailures, activeEngine, ::pairFastRetryState).collect(FastRetryEnabler) }
        // These lambdas call the engine for their side effect; the Unit they return is collected
        // and dropped.
        viewModelScope.launch { combine(prefs.playerAudioVideoSyncEnabled, activeEngine) { on, engine -> engine.setAudioVideoSyncEnabled(on) }.collect {} }
        viewModelScope.launch { combine(prefs.playerMuted, activeEngine) { muted, engine -> engine.setMuted(muted) }.collect {} }
        // The engine applies the cap of the network it is on.
        viewModelScope.launch {
            // Both caps go to the engine together whenever either of them changes.
            combine(prefs.playerWifiMaxVideoHeight, prefs.playerEthernetMaxVideoHeight, activeEngine) { wifi, ethernet, engine ->
                engine.setNetworkQualityPreferences(wifi, ethernet)
            }.collect {}
        }
        // "auto" is no preference, which the engine takes as a blank tag.
        viewModelScope.launch {
            // For example, "auto" becomes the empty tag, and "de" passes through as it is.
            combine(prefs.preferredAudioLanguage, activeEngine) { tag, engine -> engine.setPreferredAudioLanguage(tag.takeIf { it != "auto" }.orEmpty()) }.collect {}
        }
    }

    /** Opens what the route asks for; the same request again (a recomposition) does nothing. */
    fun open(request: PlayerRequest) {
        // A data class compares every field, so a request that differs only in its title still
        // reopens.
        if (this.request == request) return
        this.request = request
        currentContentType = request.contentType
        currentCombinedSourceFilterProviderId = request.combinedSourceProviderId
        // Every open restarts the idle countdown from the full four hours.
        restartSleepTimer()
        // A portal allows one connection per box, so its catalog indexing waits while the screen plays.
        catalogHoldJob?.cancel()
        catalogHoldJob = viewModelScope.launch {
            // Each hold lasts 60 s and is renewed every 30 s, so the holds overlap; the loop ends
            // only when the next open or the end of the scope cancels the job.
            while (true) {
                // With no combined ids only request.providerId is held; with ids such as [3, 5],
                // both are held.
                request.combinedProviderIds.ifEmpty { listOf(request.providerId) }
                    .forEach { StalkerTrafficCoordinator.holdCatalogFetches(it, CATALOG_HOLD_MS) }
                delay(CATALOG_HOLD_MS / 2)
            }
        }
        // The playlist and the recents load alongside the channel lookup, so playChannel may run
        // before channelList is filled and then find index -1.
        if (request.contentType == ContentType.LIVE) {
            loadPlaylist(request)
            loadRecentChannels(request)
            viewModelScope.launch {
                // first() takes one snapshot of the lookup; the opened channel is then not
                // followed for later changes.
                val channel = channelRepository.getChannelsByIds(listOf(request.contentId)).first().firstOrNull()
                if (channel == null) showError("Channel not found") else playChannel(channel)
            }
        } else {
            // Movies and episodes skip the playlist and recents entirely.
            prepareVod(request)
        }
    }

    /**
     * Builds the list that zapping walks, from the category named in the request.
     */
    private fun loadPlaylist(request: PlayerRequest) {
        // At least one provider id is always present: the combined ids, or else the request's
        // single provider.
        val providerIds = request.combinedProviderIds.ifEmpty { listOf(request.providerId) }
        // The branches are tried top to bottom, so the two special ids match before the negative
        // range whatever their values.
        val channels: Flow<List<Channel>> = when (val categoryId = request.categoryId) {
            // Only live favourites without a group are kept; each one's id is then resolved to its
            // channel.
            FAVORITES_CATEGORY_ID -> favoriteRepository.getFavorites(providerIds)
                .map { favorites -> favorites.filter { it.contentType == ContentType.LIVE && it.groupId == null } }
                .transformLatest<List<Favorite>, Any?> { ObserveCombinedLiveIdsCollector<List<Favorite>>(this).emit(it) }
                .transformLatest { @Suppress("UNCHECKED_CAST") emitChannelsByIds(it as List<Long>, this@PlayerViewModel) }
            // The 50 most recently watched channels, kept in the order they were watched.
            RECENT_CATEGORY_ID -> observeRecentLiveIds(providerIds, 50).transformLatest { loadLiveChannelsByOrderedIds(it) }
            // A custom group is the category of id -groupId, as Home builds it.
            null, ALL_CHANNELS_CATEGORY_ID -> allChannels(request)
            in Long.MIN_VALUE..-1L -> favoriteRepository.getFavoritesByGroup(-categoryId)
                .transformLatest<List<Favorite>, Any?> { ObserveCombinedLiveFilteredIdsCollector<List<Favorite>>(this, this@PlayerViewModel).emit(it) }
                .transformLatest { @Suppress("UNCHECKED_CAST") emitChannelsByIds(it as List<Long>, this@PlayerViewModel) }
            else -> allChannels(request)
        }
        // The filtered list and the numbering mode are combined by displayedChannelsFor; the
        // collector also gets the opened id.
        viewModelScope.launch {
            // The numbering mode is an input here, so changing it rebuilds the displayed list.
            combine(withoutLockedChannels(channels, request), preferencesRepository.channelNumberingMode, ::displayedChannelsFor)
                .collect(PlaylistLoadCollector(this@PlayerViewModel, request.contentId))
        }
    }

    // Protected channels stay out, as on Live TV's lists, unless their category is unlocked; the one opened stays.
    private fun withoutLockedChannels(channels: Flow<List<Channel>>, request: PlayerRequest): Flow<List<Channel>> {
        // These are the same providers that loadPlaylist and loadRecentChannels use.
        val providerIds = request.combinedProviderIds.ifEmpty { listOf(request.providerId) }
        // Unlocked categories become keys of the form "provider:category"; for example, category
        // 12 of provider 7 is "7:12", which the check below compares with each channel's own pair.
        val unlocked = combine(providerIds.map { id -> parentalControlManager.unlockedCategoriesForProvider(id).map { ids -> ids.map { "$id:$it" } } }) {
            it.flatMap { ids -> ids }.toSet()
        }
        // A channel counts as protected when it is adult or user-protected, is not the opened
        // channel, and its key is not unlocked; that test and the parental level go to
        // AdultContentVisibilityPolicy.
        return combine(channels, preferencesRepository.parentalControlLevel, unlocked) { list, level, open ->
            AdultContentVisibilityPolicy.filterForAggregatedSurface(list, level) {
                (it.isAdult || it.isUserProtected) && it.id != request.contentId && "${it.providerId}:${it.categoryId}" !in open
            }
        }
    }

    // A provider category, or All Channels.
    private fun allChannels(request: PlayerRequest) =
        channelRepository.getChannelsByCategoryPage(request.providerId, request.categoryId ?: ALL_CHANNELS_CATEGORY_ID, PLAYLIST_LIMIT)

    /**
     * Builds the recent channels shown beside the player, from the request's providers.
     */
    private fun loadRecentChannels(request: PlayerRequest) {
        // Each provider becomes a profile member with the flag true.
        val members = request.combinedProviderIds.ifEmpty { listOf(request.providerId) }.map { CombinedM3uProfileMember(it, true) }
        // The ids go through the recent-id and recent-channel steps; transformLatest drops a
        // step's earlier run when a newer list arrives.
        val recents = flow<List<Long>> { flowOf(members).collect(CombinedProviderIdsCollector(this@PlayerViewModel, this)) }
            .transformLatest { with(RecentLiveIdsFlatMapLatest(this@PlayerViewModel)) { transform(it) } }
            .transformLatest { ObserveRecentChannelsFlatMapLatest(this@PlayerViewModel)(this, it) }
            .map { @Suppress("UNCHECKED_CAST") (it as List<Channel>) }
        // Recents pass through the same protection filter as the playlist before they are paired
        // with the numbering mode.
        viewModelScope.launch {
            withoutLockedChannels(recents, request)
                .combine(preferencesRepository.channelNumberingMode, RecentChannelsPairing()::invoke)
                .collect(RecentChannelsCollector(this@PlayerViewModel))
        }
    }

    /**
     * Steps one channel forward in channelList, wrapping to the first after the last.
     */
    fun zapNext() = zapBy(1)

    /**
     * Steps one channel back in channelList, wrapping to the last before the first.
     */
    fun zapPrevious() = zapBy(-1)

    // Zapping wraps around the ends of the group.
    private fun zapBy(step: Int) {
        // The list is read once, so a reload mid-call cannot change the size that floorMod uses.
        val list = channelList
        if (list.isEmpty()) return
        // floorMod keeps the index in range: at index 0 of 5 channels a step of -1 gives 4, and at
        // index 4 a step of +1 gives 0. A channel missing from the list (-1) goes to the first
        // channel either way.
        val index = if (currentChannelIndex == -1) 0 else Math.floorMod(currentChannelIndex + step, list.size)
        playChannel(list[index])
    }

    fun playChannel(channel: Channel) {
        // The version is bumped first, so any earlier channel still resolving its stream drops its
        // result.
        val version = ++prepareRequestVersion
        currentContentId = channel.id
        // -1 when the channel is missing from channelList.
        currentChannelIndex = channelList.indexOfFirst { it.id == channel.id }
        // The flow holds the sanitizedForPlayer copy, not the channel as passed in.
        currentChannelFlow.value = channel.sanitizedForPlayer()
        displayChannelNumberFlow.value = resolveChannelNumber(channel, currentChannelIndex)
        refreshCurrentChannelRecording()
        // The channel now playing is taken out of the recents list.
        recentChannelsFlow.update { recents -> recents.filter { it.id != channel.id } }
        livePlaybackReadyForCurrentSession = false
        // A channel that follows a software-decoder retry starts on the stored decoder modes
        // again.
        endSoftwareDecoderFallback()
        // A new channel starts without the error of the previous one.
        _errorMessage.value = null
        // The previous channel's buffering watchdog must not show its notice over this channel.
        zapBufferWatchdogJob?.cancel()
        viewModelScope.launch {
            val streamInfo = when (val result = channelRepository.getStreamInfo(channel)) {
                is Result.Success -> result.data
                is Result.Error -> return@launch showError(result.message)
                // Loading starts nothing and shows no error.
                Result.Loading -> return@launch
            }
            // getStreamInfo suspends, so a zap made meanwhile has bumped the version, and this
            // stream is dropped.
            if (version != prepareRequestVersion) return@launch
            startPlayback(streamInfo, version, null)
            // Timeshift starts only after startPlayback has set currentStreamInfo, which it needs.
            maybeStartLiveTimeshift()
        }
    }

    // The software-decoder fallback was for the channel or title that failed; the next one starts on the stored modes.
    private fun endSoftwareDecoderFallback() {
        // Nothing to undo unless a retry switched to the software decoders.
        if (!hasRetriedWithSoftwareDecoder) return
        hasRetriedWithSoftwareDecoder = false
        // The engine and the diagnostics both go back to the preferred modes.
        playerEngine.setDecoderModes(preferredAudioDecoderMode, preferredVideoDecoderMode)
        updateDecoderModes(preferredAudioDecoderMode, preferredVideoDecoderMode)
    }

    /** Plays [variant] in place of the playing channel and keeps it as its group's choice, which the lists then show. */
    fun selectVariant(variant: Channel) {
        // Without a playing channel there is no group to pick a variant from, so nothing happens.
        val channel = currentChannelFlow.value ?: return
        // The copy carries the group's other raw ids: with variants 10, 11 and 12 and 11 chosen,
        // the played channel lists 10 and 12.
        playChannel(variant.copy(variantRawIds = channel.allVariantRawIds() - variant.id))
        // The choice is stored by the channel's group id, so the lists show this variant next
        // time.
        viewModelScope.launch { preferencesRepository.setPreferredLiveVariant(channel.logicalGroupId, variant.id) }
    }

    /**
     * Starts streamInfo on the engine or hands it to another app; startPositionMs is a resume
     * point, or null to play from the start.
     */
    private fun startPlayback(streamInfo: StreamInfo, version: Long, startPositionMs: Long?) {
        // Set before the external check, so cast, the probe and timeshift see the stream even when
        // another app plays it.
        currentStreamInfo = streamInfo
        currentStreamUrl = streamInfo.url
        // In external mode the URL is published and nothing else happens: no prepare and no
        // watchdog.
        if (_playerPreferencesUiState.value.externalPlaybackMode == ExternalPlaybackMode.EXTERNAL) {
            _externalStreamUrl.value = streamInfo.url
            return
        }
        // Each start stamps its version and clears the last observed state.
        readySideEffectsRequestVersion = version
        lastObservedPlaybackState = null
        // A handed-over preview goes on playing rather than starting over.
        if (handedOffChannelId != currentContentId) {
            playerEngine.prepare(streamInfo)
            // The seek comes before play, so a resumed title starts at its saved position.
            startPositionMs?.let(playerEngine::seekTo)
            playerEngine.play()
        }
        // The handover is used once; a later restart of the same channel, such as the decoder
        // retry, prepares the stream again.
        handedOffChannelId = null
        // A zap that is still buffering after a while says so.
        zapBufferWatchdogJob = viewModelScope.launch {
            delay(ZAP_BUFFER_WATCHDOG_MS)
            showPlayerNotice("Still buffering \u2014 the stream is slow to start", PlayerRecoveryType.NETWORK)
        }
    }

    /**
     * Prepares a movie or episode: resets its identity, reads the resume point, starts it and then
     * saves its progress.
     */
    private fun prepareVod(request: PlayerRequest) {
        // Bumped before the URL check, so even a title without a stream stops the earlier title's
        // jobs.
        val version = ++prepareRequestVersion
        currentContentId = request.contentId
        currentSeriesId = request.seriesId
        currentSeasonNumber = request.seasonNumber
        currentEpisodeNumber = request.episodeNumber
        // null for movies.
        currentStableEpisodeId = request.contentId.takeIf { request.contentType == ContentType.SERIES_EPISODE }
        endSoftwareDecoderFallback()
        // A title without a URL shows an error and starts nothing.
        val url = request.streamUrl ?: return showError("This title has no stream")
        viewModelScope.launch {
            // A stored position of 0 or less means the title starts from the beginning and shows
            // no prompt.
            val resumeMs = playbackHistoryRepository.getPlaybackHistory(request.providerId, request.contentType, request.contentId)
                ?.resumePositionMs?.takeIf { it > 0L }
            // The speed is read once per title; later changes to the preference do not reach this
            // title.
            playerEngine.setPlaybackSpeed(preferencesRepository.playerPlaybackSpeed.first())
            startPlayback(StreamInfo(url), version, resumeMs)
            // The prompt appears only when the title resumed at a saved point.
            _resumePrompt.value = resumeMs?.let(::PlayerResumePrompt)
            if (request.contentType == ContentType.SERIES_EPISODE) {
                // Both episode steps receive the version, so they can tell when a newer title has
                // replaced this one.
                loadPreparedSeriesEpisodeContext(version, request.providerId, request.contentId, request.seasonNumber, request.episodeNumber)
                updatePreparedRouteMetadata(request.providerId, request.contentId, request.seriesId, request.seasonNumber, request.episodeNumber, version)
            }
            // This loop runs in the same coroutine, after the steps above, until the version
            // changes.
            saveVodProgressWhilePlaying(request, version)
        }
    }

    // The position is stored every few seconds, so leaving the player keeps the resume point.
    private suspend fun saveVodProgressWhilePlaying(request: PlayerRequest, version: Long) {
        // Ends once another channel or title is prepared.
        while (version == prepareRequestVersion) {
            delay(VOD_PROGRESS_INTERVAL_MS)
            // The next title may have started during the wait; its position is not this one's.
            if (version != prepareRequestVersion) return
            val position = playerEngine.currentPosition.value
            // Paused or not-yet-started playback is not written, so the stored point stays the
            // last one seen playing.
            if (playerEngine.isPlaying.value && position > 0L) saveVodProgress(request, position)
        }
    }

    /**
     * Writes one history row for the title, with the given position as its resume point.
     */
    private suspend fun saveVodProgress(request: PlayerRequest, positionMs: Long) {
        playbackHistoryRepository.recordPlayback(
            PlaybackHistory(
                contentId = request.contentId,
                contentType = request.contentType,
                providerId = request.providerId,
                title = request.title.orEmpty(),
                seriesId = request.seriesId,
                seasonNumber = request.seasonNumber,
                episodeNumber = request.episodeNumber,
                resumePositionMs = positionMs,
                totalDurationMs = playerEngine.duration.value.coerceAtLeast(0L),
                lastWatchedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * The title already started at the resume point, so only the prompt is dismissed.
     */
    fun resumeFromPrompt() {
        _resumePrompt.value = null
    }

    fun startOver() {
        _resumePrompt.value = null
        // Seeks the title back to 0 after dismissing the prompt.
        playerEngine.seekTo(0L)
    }

    /**
     * Shows an error, which takes the place of any notice and stops the buffering watchdog.
     */
    private fun showError(message: String) {
        zapBufferWatchdogJob?.cancel()
        _notice.value = null
        _errorMessage.value = message
        // The failure is counted for the channel or movie that is current when this coroutine
        // runs.
        viewModelScope.launch { recordFailureObservation() }
    }

    // Notices

    internal fun showPlayerNotice(
        message: String,
        recoveryType: PlayerRecoveryType? = null,
        actions: List<PlayerNoticeAction> = emptyList(),
        timeoutMs: Long = playerNoticeTimeoutMs,
    ) {
        // Any earlier notice's timer is cancelled before the new notice is shown.
        noticeJob?.cancel()
        val notice = PlayerNotice(message, recoveryType, actions)
        _notice.value = notice
        noticeJob = viewModelScope.launch {
            delay(timeoutMs)
            // compareAndSet clears the notice only while it still equals the one shown here, so a
            // notice set directly afterwards stays.
            _notice.compareAndSet(notice, null)
        }
    }

    /**
     * Shows a reconnecting notice for one retry attempt.
     */
    internal fun showRetryNotice(status: PlayerRetryStatus) {
        // The notice outlasts the retry's wait: a delay of 3,000 ms with a 5,000 ms timeout keeps
        // it for 8,000 ms.
        showPlayerNotice(
            "Reconnecting\u2026 attempt ${status.attempt} of ${status.maxAttempts}",
            PlayerRecoveryType.NETWORK,
            timeoutMs = status.delayMs + playerNoticeTimeoutMs,
        )
    }

    /** A recovery notice is stale once playback is ready again. */
    internal fun dismissRecoveredNoticeIfPresent() {
        // Only notices with a recovery type are dismissed; plain ones such as "Added to
        // favourites" keep their timer.
        if (_notice.value?.recoveryType != null) {
            noticeJob?.cancel()
            _notice.value = null
        }
    }

    /**
     * Only clears the message; nothing is restarted.
     */
    fun dismissError() {
        _errorMessage.value = null
    }

    // Playback events

    /** Shows the engine's message, then the cause an HTTP probe of the stream finds, if any. */
    internal fun handlePlaybackError(error: PlayerError) {
        // Read once, so the retry and the probe below both use the same stream.
        val streamInfo = currentStreamInfo
        // A decoder fault is tried once more on the software decoders before it is shown.
        if (error.category == PlaybackErrorCategory.DECODER && !hasRetriedWithSoftwareDecoder && streamInfo != null) {
            // Set before the restart, so a second decoder error on the same item falls through to
            // the error path.
            hasRetriedWithSoftwareDecoder = true
            playerEngine.setDecoderModes(DecoderMode.SOFTWARE, DecoderMode.SOFTWARE)
            updateDecoderModes(DecoderMode.SOFTWARE, DecoderMode.SOFTWARE)
            showPlayerNotice("Retrying with the software decoder", PlayerRecoveryType.DECODER)
            // The retry keeps the current version and restarts at the position reached, or from
            // the start when that position is 0.
            startPlayback(streamInfo, prepareRequestVersion, playerEngine.currentPosition.value.takeIf { it > 0L })
            return
        }
        // The engine's message is shown at once, and the probe may replace it later.
        showError(error.message)
        // Without a stream there is no URL to probe.
        if (streamInfo == null) return
        val version = prepareRequestVersion
        viewModelScope.launch {
            // The probe runs on the IO dispatcher, and any exception it throws becomes null, which
            // leaves the engine's message in place.
            val failure = withContext(Dispatchers.IO) {
                runCatching { probePlaybackFailure(streamInfo.url, streamInfo) }.getOrNull()
            }
            // A 403, for example, replaces the engine's message with FORBIDDEN's, but only while
            // the same item is still current.
            if (failure != null && version == prepareRequestVersion) _errorMessage.value = failure.message
        }
    }

    /**
     * Handles the end of a movie or episode: saves its progress and starts the up-next countdown.
     */
    internal fun handlePlaybackEnded() {
        val request = request ?: return
        // A live stream ending gets no progress save and no up-next.
        if (currentContentType == ContentType.LIVE) return
        // Saving 0 means prepareVod will find no resume point and show no prompt next time.
        viewModelScope.launch { saveVodProgress(request, 0L) }
        // Without an up-next episode there is no countdown.
        val next = _upNext.value ?: return
        autoPlayJob?.cancel()
        autoPlayJob = viewModelScope.launch {
            // Counts 10, 9, …, 1, one second each, then plays the next episode.
            for (seconds in AUTO_PLAY_COUNTDOWN_SECONDS downTo 1) {
                _autoPlayCountdownSeconds.value = seconds
                delay(1_000L)
            }
            playUpNext()
        }
    }

    /**
     * Plays the up-next episode now, cancelling any countdown.
     */
    fun playUpNext() {
        autoPlayJob?.cancel()
        _autoPlayCountdownSeconds.value = null
        // Nothing happens without both an up-next episode and a current request.
        val next = _upNext.value ?: return
        val request = request ?: return
        _upNext.value = null
        // Clearing the request makes open treat the next one as new.
        this.request = null
        // The copy keeps the provider, series, content type and combined settings of the episode
        // that ended.
        open(
            request.copy(
                contentId = next.episodeId,
                streamUrl = next.streamUrl,
                title = next.title,
                seasonNumber = next.seasonNumber,
                episodeNumber = next.episodeNumber,
            ),
        )
    }

    /**
     * Stops the countdown and hides it; the up-next episode itself stays.
     */
    fun cancelAutoPlay() {
        autoPlayJob?.cancel()
        _autoPlayCountdownSeconds.value = null
    }

    /**
     * Records the playing channel in history, stamped with the current time.
     */
    internal fun recordActiveLivePlayback() {
        val channel = currentChannelFlow.value ?: return
        viewModelScope.launch {
            playbackHistoryRepository.recordPlayback(
                PlaybackHistory(
                    contentId = channel.id,
                    contentType = ContentType.LIVE,
                    providerId = channel.providerId,
                    title = channel.name,
                    lastWatchedAt = System.currentTimeMillis(),
                ),
            )
            // Live TV ranks the variants of a group by the height each was seen playing at.
            preferencesRepository.recordLiveVariantObservation(channel.id, playerEngine.videoFormat.value.height)
        }
    }

    /**
     * Only movies record a variant success; live channels and episodes do nothing here.
     */
    internal suspend fun recordMovieVariantSuccessObservation() {
        if (currentContentType == ContentType.MOVIE) preferencesRepository.recordVodVariantSuccess(currentContentId)
    }

    // An error shown counts on the live channel, by which its group's variants rank, and marks a movie's version failed.
    private suspend fun recordFailureObservation() {
        // Live and movie failures are recorded; series episodes are not.
        when (currentContentType) {
            // A failed count is logged through logRepositoryFailure and is not shown on screen.
            ContentType.LIVE -> currentChannelFlow.value?.let { logRepositoryFailure("Count channel error", channelRepository.incrementChannelErrorCount(it.id)) }
            ContentType.MOVIE -> preferencesRepository.recordVodVariantFailure(currentContentId)
            else -> Unit
        }
    }

    // Seek thumbnails need a thumbnail source, which no provider here serves.
    internal fun startThumbnailPreload() = Unit

    /**
     * Only a Result.Error is logged; success and loading results pass silently.
     */
    internal fun logRepositoryFailure(label: String, result: Result<*>) {
        if (result is Result.Error) Log.w(TAG, "$label failed: ${result.message}", result.exception)
    }

    // Playlist numbering

    internal fun resolveChannelNumber(channel: Channel, index: Int): Int = when (channelNumberingMode) {
        // Under GROUP the number is the position in the list, so index 0 shows as 1; a channel
        // missing from the list shows its provider number.
        ChannelNumberingMode.GROUP -> if (index >= 0) index + 1 else channel.number
        ChannelNumberingMode.PROVIDER -> channel.number
        // 0 is what the screen gets when numbers are hidden.
        ChannelNumberingMode.HIDDEN -> 0
    }

    // Recordings

    internal fun refreshCurrentChannelRecording(items: List<RecordingItem> = _recordingItems.value) {
        // The first recording whose channel id matches the current content decides the status.
        _currentChannelRecording.value = items.firstOrNull { it.channelId == currentContentId }?.status
    }

    /**
     * Shows a notice when the playing channel's recording starts or stops.
     */
    internal fun handleRecordingStateChanges(old: List<RecordingItem>, new: List<RecordingItem>) {
        val before = old.firstOrNull { it.channelId == currentContentId }?.status
        val after = new.firstOrNull { it.channelId == currentContentId }?.status
        // Equal statuses, including two nulls, show nothing.
        if (before == after) return
        // Only changes into or out of RECORDING give a notice; a change between two other statuses
        // shows nothing.
        when {
            after == RecordingStatus.RECORDING -> showPlayerNotice("Recording started")
            before == RecordingStatus.RECORDING -> showPlayerNotice("Recording stopped")
        }
    }

    // Combined sources and recents

    internal fun effectiveCombinedProviderIds(providerIds: List<Long>): List<Long> =
        currentCombinedSourceFilterProviderId?.takeIf { it in providerIds }?.let(::listOf) ?: providerIds

    /**
     * Returns the recently watched ids of the given providers, merged when there are several.
     */
    internal fun observeRecentLiveIds(providerIds: List<Long>, limit: Int): Flow<List<Long>> {
        // Each provider gives its own history flow.
        val sources: List<Flow<List<Any?>>> = providerIds.map { playbackHistoryRepository.getRecentlyWatchedByProvider(it, limit) }
        @Suppress("UNCHECKED_CAST")
        return when (sources.size) {
            // No providers give one empty list.
            0 -> flowOf(emptyList<Long>())
            // A single provider's rows are mapped directly, without a combine.
            1 -> flow<Any?> { sources.single().collect { ObserveRecentLiveIdsMap(this, limit)(it) } }
            else -> combineTransform<List<Any?>, Any?>(sources) { ObserveRecentLiveIdsCombine(limit)(this, it) }
        } as Flow<List<Long>>
    }

    /**
     * Loads the channels for the given ids; the ids' order goes to the collector along with them.
     */
    internal fun loadLiveChannelsByOrderedIds(orderedIds: List<Long>, selectedProviderId: Long? = null): Flow<List<Channel>> =
        if (orderedIds.isEmpty()) {
            // No ids means no repository query.
            flowOf(emptyList())
        } else {
            flow { channelRepository.getChannelsByIds(orderedIds).collect(LiveChannelsByOrderedIdsCollector(this, selectedProviderId, orderedIds)) }
        }

    /** The favourite groups of the providers, as the categories of id -groupId that Home shows. */
    internal fun getCustomCategories(providerCategoryIds: List<Pair<Long, List<Long?>>>, type: ContentType): Flow<List<Category>> =
        favoriteRepository.getGroups(providerCategoryIds.map { it.first }, type)
            .map { groups -> groups.map { Category(-it.id, name = it.name, type = type, isVirtual = true) } }

    // Series: the episode after the playing one is offered when it ends.
    internal suspend fun loadSeriesEpisodeContext(
        requestVersion: Long,
        providerId: Long,
        seriesId: Long,
        currentEpisodeId: Long,
        seasonNumber: Int?,
        episodeNumber: Int?,
    ) {
        // The identity fields are set before the seasons load, so they are current even when the
        // lookup fails.
        currentSeriesId = seriesId
        currentStableEpisodeId = currentEpisodeId
        currentSeasonNumber = seasonNumber
        currentEpisodeNumber = episodeNumber
        // A failed season load is logged and treated as no episodes, which leaves no up-next.
        val episodes = runCatching { seriesRepository.getSeasons(seriesId) }
            .onFailure { Log.w(TAG, "Episodes of series $seriesId (provider $providerId) not loaded", it) }
            .getOrDefault(emptyList())
            .flatMap { season -> season.episodes.sortedBy { it.episodeNumber } }
        // A newer title prepared during the load must not receive this series' up-next.
        if (requestVersion != prepareRequestVersion) return
        val index = episodes.indexOfFirst { it.id == currentEpisodeId }
        // index >= 0 is needed because a missing episode (-1) would otherwise offer the first
        // episode. With [a, b, c] and b playing, c is next; after c, or when the next episode has
        // a blank URL, there is none.
        _upNext.value = episodes.getOrNull(index + 1)?.takeIf { index >= 0 && it.streamUrl.isNotBlank() }
            ?.let { UpNextEpisode(it.id, it.title, it.streamUrl, it.seasonNumber, it.episodeNumber) }
    }

    // A route that names its series but not the episode's season and number is completed from the seasons.
    internal suspend fun resolveSeriesEpisodeIdentity(
        providerId: Long,
        internalChannelId: Long,
        seriesId: Long?,
        seasonNumber: Int?,
        episodeNumber: Int?,
        identityLookup: suspend (Long, Long) -> EpisodeRouteIdentity?,
    ): EpisodeRouteIdentity? {
        // Without a positive series id there is no episode identity.
        if (seriesId == null || seriesId <= 0L) return null
        // A route that names both numbers needs no lookup.
        if (seasonNumber != null && episodeNumber != null) return EpisodeRouteIdentity(seriesId, seasonNumber, episodeNumber)
        // A failed lookup is logged and gives null.
        return runCatching { identityLookup(seriesId, internalChannelId) }
            .onFailure { Log.w(TAG, "Episode $internalChannelId of series $seriesId (provider $providerId) not found", it) }
            .getOrNull()
    }

    // Timeshift

    internal fun maybeStartLiveTimeshift() {
        // Nothing starts until the timeshift preferences have produced a config.
        val config = timeshiftConfig ?: return
        val streamInfo = currentStreamInfo ?: return
        // Only an enabled config, live content and an opened channel start timeshift.
        if (!config.enabled || currentContentType != ContentType.LIVE || currentContentId == -1L) return
        // The key is "live:" followed by the channel id, for example "live:42".
        playerEngine.startLiveTimeshift(streamInfo, "live:$currentContentId", config)
    }

    internal fun applyTimeshiftState(state: LiveTimeshiftState) {
        // Maps the engine's timeshift state onto the three fields the screen shows.
        _timeshiftUiState.update { it.copy(available = state.active, paused = state.paused, behindLiveMs = state.behindLiveMs) }
    }

    fun toggleTimeshiftPause() {
        // The paused flag comes from the last state received from the engine.
        if (_timeshiftUiState.value.paused) playerEngine.resumeTimeshift() else playerEngine.pauseTimeshift()
    }

    /**
     * Returns to the live edge of the stream.
     */
    fun seekToLiveEdge() = playerEngine.seekToLiveEdge()

    // Decoder modes shown in diagnostics

    internal fun updateDecoderModes(audioMode: DecoderMode, videoMode: DecoderMode) {
        // The enum names are what diagnostics show, for example "SOFTWARE".
        _playerDiagnostics.update { it.copy(audioDecoderMode = audioMode.name, videoDecoderMode = videoMode.name) }
    }

    // AV sync preview: ±50 ms steps shown before they are kept.
    fun nudgeAudioVideoOffset(deltaMs: Int) {
        // With an effective offset of 120 and no preview, +50 gives 170; a following -50 gives 120
        // again.
        audioVideoOffsetPreviewMs.value = (audioVideoOffsetPreviewMs.value ?: _audioVideoOffsetUiState.value.effectiveOffsetMs) + deltaMs
    }

    fun resetAudioVideoOffsetPreview() {
        // Drops the preview, so the offsets stored before apply again.
        audioVideoOffsetPreviewMs.value = null
    }

    /** Keeps the offset playing now for this channel, or for every channel without one of its own. */
    fun saveAudioVideoOffset(global: Boolean) {
        // The value saved is the effective offset, which includes any preview.
        val offset = _audioVideoOffsetUiState.value.effectiveOffsetMs
        val channelId = currentChannelFlow.value?.id
        // With no playing channel, the offset always goes to the global key.
        val key = if (global || channelId == null) PreferencesKeys.PLAYER_AUDIO_VIDEO_OFFSET_MS else PreferencesKeys.audioVideoOffset(channelId)
        viewModelScope.launch {
            preferencesRepository.setPreference(key, offset)
            // The preview is cleared only after the write, so the offset does not jump back while
            // saving.
            audioVideoOffsetPreviewMs.value = null
        }
    }

    /** Adds the playing channel to the favourites, or takes it out. */
    fun toggleFavorite() {
        // Does nothing without a playing channel.
        val channel = currentChannelFlow.value ?: return
        viewModelScope.launch {
            // Only favourites without a group count, so a channel that sits only in a custom group
            // is added again at the top level.
            val favorite = favoriteRepository.getAllFavorites(channel.providerId, ContentType.LIVE).first()
                .any { it.contentId == channel.id && it.groupId == null }
            if (favorite) favoriteRepository.removeFavorite(channel.providerId, channel.id, ContentType.LIVE)
            else favoriteRepository.addFavorite(channel.providerId, channel.id, ContentType.LIVE)
            // The message reflects the state before the toggle.
            showPlayerNotice(if (favorite) "Removed from favourites" else "Added to favourites")
        }
    }

    fun toggleMute() {
        // Only the preference is written; the muted combine in applyPlayerSettings passes it on to
        // the engine.
        viewModelScope.launch { preferencesRepository.setPlayerMuted(!playerEngine.isMuted.value) }
    }

    // Cast

    fun cast() {
        // Nothing has been started, so there is nothing to cast.
        val streamInfo = currentStreamInfo ?: return
        // A live channel's name comes first, then the title of the request, then an empty string.
        val title = currentChannelFlow.value?.name ?: request?.title.orEmpty()
        // An unsupported stream becomes a Failed event carrying the factory's message id.
        when (val result = castMediaRequestFactory.create(streamInfo, title, currentContentType == ContentType.LIVE)) {
            is CastMediaRequestResult.Ready -> viewModelScope.launch { castCoordinator.cast(result.request) }
            is CastMediaRequestResult.Unsupported -> _castEvent.value = CastPlaybackEvent.Failed(result.messageResId)
        }
    }

    /**
     * Ends the cast session through the coordinator.
     */
    fun stopCasting() = castCoordinator.stop()

    // Sleep timer

    fun onUserInteraction() {
        // While the warning shows, interaction does not restart the timer; only extendSleepTimer
        // or disableSleepTimer stop the pause.
        if (!_sleepTimerWarning.value) restartSleepTimer()
    }

    fun extendSleepTimer() {
        _sleepTimerWarning.value = false
        // Extending gives 30 minutes, so the next warning comes after 29.
        restartSleepTimer(SLEEP_TIMER_EXTENSION_MS)
    }

    /**
     * Clears the warning and cancels the countdown; it starts again only on the next open or
     * interaction.
     */
    fun disableSleepTimer() {
        _sleepTimerWarning.value = false
        sleepTimerJob?.cancel()
        sleepTimerJob = null
    }

    /**
     * With the default of four hours, the warning appears after 3 h 59 min and playback pauses at
     * 4 h.
     */
    private fun restartSleepTimer(idleMs: Long = SLEEP_TIMER_IDLE_MS) {
        sleepTimerJob?.cancel()
        sleepTimerJob = viewModelScope.launch {
            delay(idleMs - SLEEP_TIMER_WARNING_MS)
            _sleepTimerWarning.value = true
            delay(SLEEP_TIMER_WARNING_MS)
            // The warning is cleared before the pause, so it never stays up over paused playback.
            _sleepTimerWarning.value = false
            playerEngine.pause()
        }
    }

    // Probe

    internal fun httpProxy(streamInfo: StreamInfo): Proxy? =
        streamInfo.proxyHost.takeIf { it.isNotBlank() && streamInfo.proxyPort > 0 }
            ?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(it, streamInfo.proxyPort)) }

    /**
     * Any code not listed gives null, so the engine's message stays.
     */
    internal fun resolvePlaybackProbeFailure(code: Int): PlaybackProbeFailure? = when (code) {
        401 -> PlaybackProbeFailure.UNAUTHORIZED
        403 -> PlaybackProbeFailure.FORBIDDEN
        404 -> PlaybackProbeFailure.NOT_FOUND
        429 -> PlaybackProbeFailure.TOO_MANY_CONNECTIONS
        in 500..599 -> PlaybackProbeFailure.SERVER_ERROR
        else -> null
    }

    // The engine was made for this screen alone.
    override fun onCleared() {
        // The engine is released with the view model that owns it.
        playerEngine.release()
    }

    private companion object {
        const val TAG = "PlayerViewModel"
        /**
         * How long a start may buffer before the watchdog notice appears.
         */
        const val ZAP_BUFFER_WATCHDOG_MS = 12_000L
        /**
         * Each hold lasts this long, and open renews it at half this interval.
         */
        const val CATALOG_HOLD_MS = 60_000L
        /**
         * The most channels that allChannels asks the repository for in one page.
         */
        const val PLAYLIST_LIMIT = 5_000
        const val VOD_PROGRESS_INTERVAL_MS = 5_000L
        const val AUTO_PLAY_COUNTDOWN_SECONDS = 10
        /**
         * Four hours of no interaction before playback pauses.
         */
        const val SLEEP_TIMER_IDLE_MS = 4 * 60 * 60_000L
        const val SLEEP_TIMER_EXTENSION_MS = 30 * 60_000L
        const val SLEEP_TIMER_WARNING_MS = 60_000L
    }
}
