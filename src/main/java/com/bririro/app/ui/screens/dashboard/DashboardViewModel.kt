/*
 * Builds the home screen's state from many repository flows. The active provider and, for a
 * combined M3U source, its enabled member providers form a shared live context. Provider-scoped
 * shelves switch with the provider id through flatMapLatest, while live shelves switch with the
 * whole context. Shelves, counts, the shelf preference and the update notice fold into one
 * snapshot, which uiState joins with the promoted live group shortcuts and the sync state.
 * Recording badges come from a separate recording-items flow. Each StateFlow here is shared in
 * viewModelScope and stops its upstream five seconds after the last collector leaves.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.update.AppUpdateManager
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.CombinedM3uRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.MovieRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.data.repository.SeriesRepositoryImpl
import com.bririro.data.recording.RecordingManager
import com.bririro.data.sync.SyncManager
import com.bririro.domain.model.ActiveLiveSource
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.RecordingStatus
import com.bririro.domain.model.Series
import com.bririro.domain.model.SyncState
import com.bririro.domain.usecase.ContinueWatchingResult
import com.bririro.domain.usecase.ContinueWatchingScope
import com.bririro.domain.usecase.GetContinueWatchingUseCase
import com.bririro.domain.usecase.observe
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Most rows show at most this many items, and it also caps each continue-watching history query;
 * the continue-watching shelf asks for 20 instead.
 */
internal const val SHELF_LIMIT = 12

/** The home screen: saved, recent and resumable items of the active provider, library counts and notices. */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalCoroutinesApi::class)
class DashboardViewModel(
    internal val channelRepository: ChannelRepositoryImpl,
    internal val movieRepository: MovieRepositoryImpl,
    internal val seriesRepository: SeriesRepositoryImpl,
    private val favoriteRepository: FavoriteRepositoryImpl,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    private val getContinueWatching: GetContinueWatchingUseCase,
    providerRepository: ProviderRepositoryImpl,
    combinedM3uRepository: CombinedM3uRepository,
    private val preferencesRepository: PreferencesRepository,
    appUpdateManager: AppUpdateManager,
    syncManager: SyncManager,
    recordingManager: RecordingManager,
) : ViewModel() {
    /**
     * A nullable provider flow read by both the live context and the sync state, so a provider
     * switch resets each of them.
     */
    private val activeProvider = providerRepository.getActiveProvider()

    /**
     * Several shelves and counts read this flow; shareIn keeps a single upstream collection and
     * replays the latest context to each new reader.
     */
    private val liveContext: Flow<DashboardLiveContext> = combine(
        activeProvider,
        combinedM3uRepository.activeLiveSource,
        combinedM3uRepository.profiles,
    ) { provider, source, profiles ->
        val profile = (source as? ActiveLiveSource.CombinedM3uSource)?.let { combined -> profiles.firstOrNull { it.id == combined.profileId } }
        // Example: a combined source whose profile lists member 3 (enabled) and member 5
        // (disabled) gives liveProviderIds [3]. Any other source, or a profile id missing from
        // profiles, gives the active provider's id, or an empty list when none is active. A found
        // profile with no enabled member gives an empty list rather than the fallback, because
        // filter and map return a non-null list.
        DashboardLiveContext(provider, profile?.members?.filter { it.enabled }?.map { it.providerId } ?: listOfNotNull(provider?.id))
    }.distinctUntilChanged().shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)

    /**
     * Only a provider switch restarts provider-scoped queries; a change of profile or member list
     * alone keeps the same id and is dropped here.
     */
    private val providerId = liveContext.map { it.provider?.id }.distinctUntilChanged()

    /**
     * With no active provider the shelf is an empty list. On a switch, flatMapLatest cancels the
     * old provider's query before the new one starts.
     */
    private fun <T> forProvider(block: (Long) -> Flow<List<T>>): Flow<List<T>> =
        providerId.flatMapLatest { id -> id?.let(block) ?: flowOf(emptyList()) }

    /**
     * Works like forProvider but for counts, giving zero when no provider is active.
     */
    private fun countForProvider(block: (Long) -> Flow<Int>): Flow<Int> =
        providerId.flatMapLatest { id -> id?.let(block) ?: flowOf(0) }

    /**
     * Runs one continue-watching query for the active provider, limited to SHELF_LIMIT entries and
     * to the given scope.
     */
    private fun continueWatchingHistory(scope: ContinueWatchingScope): Flow<List<PlaybackHistory>> = forProvider { id ->
        flow { getContinueWatching.observe(listOf(id), SHELF_LIMIT, listOf(scope)).collect(ContinueWatchingMapCollector<ContinueWatchingResult>(this)) }
    }

    /**
     * Reads favourites across every live provider id, so a combined profile shows the favourites
     * of all its enabled members. Only entries of LIVE content type are kept before their channel
     * ids are taken.
     */
    private val favoriteChannels: Flow<List<Channel>> = liveContext.flatMapLatest { context ->
        val favorites = favoriteRepository.getFavorites(context.liveProviderIds).map { list -> list.filter { it.contentType == ContentType.LIVE } }
        (flow<Any?> { favorites.collect(ChannelIdsCollector<List<Favorite>>(this)) } as Flow<List<Long>>).favoriteChannelsFlatMap(this)
    }.onStart { emitEmptyFavoriteChannels() }

    /**
     * transformLatest cancels the previous load whenever the recent-channels preference flips, and
     * the outer flatMapLatest does the same on a live context change. The parental level is
     * combined only after loading, so changing it re-filters the current list without a new query.
     */
    private val recentChannels: Flow<List<Channel>> = liveContext.flatMapLatest { context ->
        preferencesRepository.showRecentChannelsCategory.transformLatest<Boolean, Any?> { enabled ->
            RecentChannelsLatestTransform(this@DashboardViewModel, context.liveProviderIds)(this, enabled)
        } as Flow<List<Channel>>
    }.combine(preferencesRepository.parentalControlLevel) { channels, level -> RecentChannelsAdultFilter()(channels, level) }
        .onStart { emitEmptyRecentChannels() }

    /**
     * The shelf reads up to 20 entries for the active provider, or passes an empty provider list
     * when none is active. A newer result cancels the transform still running for the older one.
     */
    private val continueWatchingShelf: Flow<ContinueWatchingShelf> = providerId.flatMapLatest { id ->
        getContinueWatching.observe(listOfNotNull(id), 20).map(ContinueWatchingProgram::forShelf)
    }.transformLatest<ContinueWatchingResult, ContinueWatchingShelf> { result ->
        with(ObserveContinueWatchingTransform(this@DashboardViewModel)) { invoke(result) }
    }.onStart { emitContinueWatchingPlaceholder() }

    /**
     * These are cold flows: recommendedMovies and shelves each collect movieHistory, so its query
     * runs once for each collector.
     */
    private val movieHistory = continueWatchingHistory(ContinueWatchingScope.MOVIES).emptyMovieHistoryOnStart()
    private val seriesHistory = continueWatchingHistory(ContinueWatchingScope.SERIES).emptySeriesHistoryOnStart()

    private val favoriteMovies: Flow<List<Movie>> = forProvider { id ->
        val ids = flow<Any?> { favoriteRepository.getAllFavorites(id, ContentType.MOVIE).collect(MovieIdsCollector<List<Favorite>>(this)) }
        ids.transformLatest<Any?, Any?> { FavoriteMoviesTransform(this@DashboardViewModel).invoke(this, it) } as Flow<List<Movie>>
    }.emptyFavoriteMoviesOnStart()

    private val favoriteSeries: Flow<List<Series>> = forProvider { id ->
        val ids = flow<Any?> { favoriteRepository.getAllFavorites(id, ContentType.SERIES).collect(SeriesIdsCollector<List<Favorite>>(this)) }
        ids.transformLatest<Any?, Any?> { FavoriteSeriesTransform(this@DashboardViewModel).invoke(this, it) } as Flow<List<Series>>
    }.emptyFavoriteSeriesOnStart()

    /** Other movies of the category of the movie resumed last. */
    private val recommendedMovies: Flow<List<Movie>> = movieHistory.flatMapLatest { history ->
        val watched = history.map { it.contentId }.toSet()
        // Without any resumed movie the row is empty; otherwise the first history entry picks the
        // category.
        val last = history.firstOrNull() ?: return@flatMapLatest flowOf(emptyList())
        movieRepository.getMovie(last.contentId).flatMapLatest { movie ->
            val categoryId = movie?.categoryId ?: return@flatMapLatest flowOf(emptyList())
            // Asks for SHELF_LIMIT plus the number of resumed movies, so a full row survives
            // dropping them. With 3 resumed movies the page holds 15; if all 3 are in it, 12
            // remain, and take trims any surplus when fewer were in the page.
            movieRepository.getMoviesPage(movie.providerId, categoryId, SHELF_LIMIT + watched.size)
                .map { page -> page.filterNot { it.id in watched }.take(SHELF_LIMIT) }
        }
    }.emptyMoviesOnStart()

    /**
     * kotlinx's typed combine takes at most five flows. So the live and preview rows are combined
     * first, the favourites and histories are added on top, and the recommended and top-rated rows
     * are chained on one at a time. combine emits nothing until every source has emitted once.
     */
    private val shelves: Flow<DashboardContentShelves> = combine(
        combine(
            favoriteChannels,
            recentChannels,
            continueWatchingShelf,
            forProvider { movieRepository.getFreshPreview(it, SHELF_LIMIT) }.onStart { emitEmptyRecentMovies() },
            forProvider { seriesRepository.getFreshPreview(it, SHELF_LIMIT) }.onStart { emitEmptySeries() },
            ::combineContentShelves,
        ),
        favoriteMovies,
        favoriteSeries,
        movieHistory,
        seriesHistory,
    ) { content, movies, series, moviesResumed, seriesResumed -> content.withFavorites(movies, series, moviesResumed, seriesResumed) }
        .combine(recommendedMovies) { content, movies -> content.withRecommended(movies) }
        .combine(forProvider { movieRepository.getTopRatedPreview(it, SHELF_LIMIT) }.onStart { emitEmptyTopRatedMovies() }) { content, movies ->
            content.withTopRated(movies)
        }

    /**
     * Without live provider ids the count is 0 and no repository query starts. Otherwise one count
     * flow per provider is combined, and the latest values of all of them are passed on together.
     */
    private val liveChannelCount: Flow<Int> = liveContext.flatMapLatest { context ->
        if (context.liveProviderIds.isEmpty()) {
            flowOf(0)
        } else {
            combineTransform<Int, Any?>(context.liveProviderIds.map(channelRepository::getChannelCount)) {
                LiveChannelCountCombine().invoke(this, it as Array<Any?>)
            } as Flow<Int>
        }
    }.onStart { emitZeroLiveChannelCount() }

    /**
     * The five cached release fields fill one typed combine, so the release is built first and
     * then joined with the download state.
     */
    private val updateNotice: Flow<DashboardUpdateNotice?> = combine(
        combine(
            appUpdateManager.cachedLatestVersionName,
            appUpdateManager.cachedLatestVersionCode,
            appUpdateManager.cachedPublishedAt,
            appUpdateManager.cachedDownloadUrl,
            appUpdateManager.cachedDownloadSha256,
            CachedReleaseBuilder()::invoke,
        ),
        appUpdateManager.downloadState,
        UpdateNoticeBuilder()::invoke,
    ).onStart { emitNoUpdateNotice() }

    /**
     * Shelves, the live context, the live channel count and the two library counts form the
     * snapshot. The home shelf preference and then the update notice are applied on top, in that
     * order.
     */
    private val snapshot: Flow<DashboardSnapshot> = combine(
        shelves,
        liveContext.onStart { emitEmptyLiveContext() },
        liveChannelCount,
        countForProvider(movieRepository::getLibraryCount).onStart { emitZeroMovieCount() },
        countForProvider(seriesRepository::getLibraryCount).onStart { emitZeroSeriesCount() },
        ::combineSnapshot,
    ).combine(preferencesRepository.homeDashboardShelves.onStart { emitDefaultHomeDashboardShelves() }, ::applyHomeDashboardShelves)
        .combine(updateNotice, ::applyUpdateNotice)

    /**
     * Takes the LIVE favourite groups of all live providers and keeps those whose id is in the
     * promoted set. Each kept group becomes a shortcut holding its favourites' channels, sorted
     * with ChannelOrderComparator and loaded in that order. The shortcuts follow the order of the
     * groups.
     */
    private val liveShortcuts: Flow<List<DashboardLiveShortcut>> = liveContext.flatMapLatest { context ->
        combine(favoriteRepository.getGroups(context.liveProviderIds, ContentType.LIVE), preferencesRepository.getPromotedLiveGroupIds()) { groups, promoted ->
            groups.filter { it.id in promoted }
        }
    }.flatMapLatest { groups ->
        if (groups.isEmpty()) {
            // When no group is promoted, the result is answered directly with an empty list.
            flowOf(emptyList())
        } else {
            // A change inside any one group re-emits the whole list, because combine passes the
            // latest value of every group each time.
            combine(
                groups.map { group ->
                    favoriteRepository.getFavoritesByGroup(group.id)
                        .flatMapLatest { favorites -> loadChannelsByOrderedIds(favorites.sortedWith(ChannelOrderComparator()).map { it.contentId }) }
                        .map { DashboardLiveShortcut(group, it) }
                },
            ) { it.toList() }
        }
    }.onStart { emit(emptyList()) }

    /**
     * currentSyncState returns a single value, read each time the active provider flow emits. The
     * state shown therefore changes only when that flow emits again, and it is Idle when there is
     * no provider.
     */
    private val syncState: Flow<SyncState> = activeProvider
        .map { provider -> provider?.let { syncManager.currentSyncState(it.id) } ?: SyncState.Idle }
        .onStart { emitIdleSyncState() }

    /**
     * Starts from a default DashboardUiState and keeps upstream running for five seconds after the
     * last collector leaves, so a short gap such as a configuration change does not restart every
     * query.
     */
    val uiState: StateFlow<DashboardUiState> = combine(snapshot, liveShortcuts, syncState) { snapshot, shortcuts, sync ->
        DashboardUiState(snapshot = snapshot, liveShortcuts = shortcuts, syncState = sync)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

    /**
     * A single flow, collected separately by each of the two badge sets below.
     */
    private val recordingItems = recordingManager.observeRecordingItems()

    /** Channels with a recording running, and with one waiting, for the badges of the channel cards. */
    val recordingChannelIds: StateFlow<Set<Long>> = channelIdsWith(RecordingStatus.RECORDING)
    val scheduledChannelIds: StateFlow<Set<Long>> = channelIdsWith(RecordingStatus.SCHEDULED)

    /**
     * Each item with the given status adds its channel id; a channel with several such items
     * appears only once.
     */
    private fun channelIdsWith(status: RecordingStatus) = recordingItems
        .map { items -> items.filter { it.status == status }.map { it.channelId }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * The requested ids go to the collector together with the query result. The live shortcuts
     * call this with ids already sorted by ChannelOrderComparator.
     */
    fun loadChannelsByOrderedIds(ids: List<Long>): Flow<List<Channel>> =
        flow { channelRepository.getChannelsByIds(ids).collect(LoadChannelsByOrderedIdsCollector<Any?>(this, ids)) }

    /**
     * Follows the same pattern as the channel loader, with the view model also handed to the
     * collector.
     */
    fun loadMoviesByOrderedIds(ids: List<Long>): Flow<List<Movie>> =
        flow { movieRepository.getMoviesByIds(ids).collect(LoadMoviesByOrderedIdsCollector<Any?>(this, this@DashboardViewModel, ids)) }

    fun loadSeriesByOrderedIds(ids: List<Long>): Flow<List<Series>> =
        flow { seriesRepository.getSeriesByIds(ids).collect(LoadSeriesByOrderedIdsCollector<Any?>(this, this@DashboardViewModel, ids)) }

    /**
     * The result follows the order of ids: ids [7, 3, 9] with movies 3 and 7 give [7, 3]. A
     * missing id is skipped, a repeated id repeats its movie, and when two movies share an id,
     * associateBy keeps the later one.
     */
    fun orderedByRequestedMovieIds(movies: List<Movie>, ids: List<Long>): List<Movie> =
        movies.associateBy(Movie::id).let { byId -> ids.mapNotNull(byId::get) }

    /**
     * Uses the same ordering rule as for movies.
     */
    fun orderedByRequestedSeriesIds(series: List<Series>, ids: List<Long>): List<Series> =
        series.associateBy(Series::id).let { byId -> ids.mapNotNull(byId::get) }

    /** The newest live channels watched on [providerIds], each once. */
    fun observeRecentLiveIds(providerIds: List<Long>, limit: Int): Flow<List<Long>> = when (providerIds.size) {
        // With no provider, an empty list is returned without running a query.
        0 -> flowOf(emptyList())
        // A single provider reads its own history directly.
        1 -> flow<Any?> {
            playbackHistoryRepository.getRecentlyWatchedByProvider(providerIds.single(), limit)
                .collect(RecentLiveIdsMapper<List<PlaybackHistory>>(this, limit))
        } as Flow<List<Long>>
        else -> combineTransform(providerIds.map { playbackHistoryRepository.getRecentlyWatchedByProvider(it, limit) }) {
            // With several providers, each reads up to limit entries, and the combiner receives
            // all their latest lists together with the limit.
            RecentLiveIdsCombiner(limit)(this, it)
        }
    }
}
