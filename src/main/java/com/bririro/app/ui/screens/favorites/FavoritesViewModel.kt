/*
 * Builds the Saved screen's state from repositories, driven by one switch: the active provider or
 * all providers. That switch feeds providerIds, and each data flow is rebuilt through
 * flatMapLatest or transformLatest when the id list changes, so work for the old scope is
 * cancelled. Five flows are combined into FavoritesUiState, the scope flag is merged on top, and
 * stateIn shares the result. setAllProviders and setGroupPromoted write the scope flag and the
 * promoted live group preference. observeFavoriteItems turns favourites into display rows.
 */
package com.bririro.app.ui.screens.favorites

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.ChannelRepositoryImpl
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.MovieRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.data.repository.SeriesRepositoryImpl
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.usecase.GetContinueWatchingUseCase
import com.bririro.domain.usecase.observe
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Caps the recent-history query, while the continue-watching query separately asks for 20 entries.
 */
private const val HISTORY_LIMIT = 200

/** The Saved screen: favourites, history and groups of the current provider or of all providers. */
@OptIn(ExperimentalCoroutinesApi::class)
class FavoritesViewModel(
    internal val appContext: Context,
    internal val favoriteRepository: FavoriteRepositoryImpl,
    internal val preferencesRepository: PreferencesRepository,
    internal val channelRepository: ChannelRepositoryImpl,
    private val movieRepository: MovieRepositoryImpl,
    private val seriesRepository: SeriesRepositoryImpl,
    playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    private val getContinueWatching: GetContinueWatchingUseCase,
    providerRepository: ProviderRepositoryImpl,
) : ViewModel() {
    private val allProviders = MutableStateFlow(false)
    /**
     * One history flow, created once, is shared by savedHistory and by every observeFavoriteItems
     * call.
     */
    private val history = playbackHistoryRepository.getRecentlyWatched(HISTORY_LIMIT)

    /**
     * True yields every provider's id, while false yields only the active provider's id, or an
     * empty list when none is active. distinctUntilChanged keeps a re-emitted but identical id
     * list from rebuilding every downstream flow.
     */
    private val providerIds: Flow<List<Long>> = allProviders.flatMapLatest { all ->
        if (all) providerRepository.getProviders().map { providers -> providers.map { it.id } }
        else providerRepository.getActiveProvider().map { listOfNotNull(it?.id) }
    }.distinctUntilChanged()

    /**
     * For each id list, continue-watching entries (up to 20) are combined with the shared history
     * scoped to that id set and paired by ContinueWatchingPairer. transformLatest then turns each
     * pair into a snapshot and cancels that work when a newer pair arrives.
     */
    private val savedHistory: Flow<SavedHistorySnapshot> = providerIds.flatMapLatest { ids ->
        combine(getContinueWatching.observe(ids, 20), SavedHistoryProviderFlow(history, ids.toSet())) { continueWatching, history ->
            ContinueWatchingPairer()(continueWatching, history)
        }
    }.transformLatest<Pair<List<PlaybackHistory>, List<PlaybackHistory>>, SavedHistorySnapshot> { SavedHistoryLatestTransform(this@FavoritesViewModel).transformLatest(this, it) }

    /**
     * Series groups and their favourite counts, recombined by SeriesGroupManagementCombiner
     * whenever either source emits and rebuilt when the id list changes.
     */
    private val seriesGroups: Flow<List<SavedGroupManagementUiModel>> = providerIds.flatMapLatest { ids ->
        combine(
            favoriteRepository.getGroups(ids, ContentType.SERIES),
            favoriteRepository.getGroupFavoriteCounts(ids, ContentType.SERIES),
            SeriesGroupManagementCombiner(),
        )
    }

    /**
     * combine emits only after all five sources have emitted at least once, so until then
     * subscribers see the empty default from stateIn. The false passed in is overwritten by the
     * allProviders combine, which re-emits the last state at once when the flag flips, before any
     * data reloads. Upstream stays active for 5 s after the last subscriber leaves.
     */
    val uiState: StateFlow<FavoritesUiState> = combine(
        providerIds.transformLatest<List<Long>, List<SavedFavoriteUiModel>> { ObserveFavoriteItemsTransform(this@FavoritesViewModel).invoke(this, it) },
        savedHistory,
        providerIds.transformLatest<List<Long>, SavedGroupsSnapshot> { ObserveGroupsTransform(this@FavoritesViewModel).invoke(this, it) },
        providerIds.transformLatest<List<Long>, List<SavedGroupManagementUiModel>> { ObserveLiveGroupManagementTransform(this@FavoritesViewModel).invoke(this, it) },
        seriesGroups,
    ) { items, history, groups, liveGroups, seriesGroups ->
        FavoritesUiState(false, items, history, groups, liveGroups, seriesGroups)
    }.combine(allProviders) { state, all -> state.copy(allProviders = all) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FavoritesUiState())

    /**
     * Only sets the flag; providerIds and everything built on it react to the change.
     */
    fun setAllProviders(all: Boolean) {
        allProviders.value = all
    }

    /** A promoted live group gets a shelf of its own on the home screen. */
    fun setGroupPromoted(groupId: Long, promoted: Boolean) = viewModelScope.launch {
        // Reads the current promoted ids once, then writes them back with groupId added or
        // removed.
        val current = preferencesRepository.getPromotedLiveGroupIds().first()
        preferencesRepository.setPromotedLiveGroupIds(if (promoted) current + groupId else current - groupId)
    }

    /**
     * A new favourites list cancels the lookups for the previous one.
     */
    fun observeFavoriteItems(favorites: Flow<List<Favorite>>): Flow<List<SavedFavoriteUiModel>> = favorites.flatMapLatest { list ->
        val ordered = list.sortedWith(FavoritePositionComparator())
        fun idsOf(type: ContentType) = ordered.filter { it.contentType == type }.map { it.contentId }.distinct()
        // An emission from any of history, channels, movies or series re-runs
        // FavoriteItemsCombiner with the same ordered list.
        combine(
            history,
            channelRepository.getChannelsByIds(idsOf(ContentType.LIVE)),
            movieRepository.getMoviesByIds(idsOf(ContentType.MOVIE)),
            seriesRepository.getSeriesByIds(idsOf(ContentType.SERIES)),
        ) { history, channels, movies, series -> FavoriteItemsCombiner(ordered).combine(history, channels, movies, series) }
    }

    companion object {
        /**
         * Every raw id that allVariantRawIds gives for a channel is keyed together with its
         * provider id. putIfAbsent keeps the first channel in list order, so if channels A and
         * then B both yield provider 1 and raw id 42, the key maps to A.
         */
        fun associateByProviderAndAnyRawId(channels: List<Channel>): Map<Pair<Long, Long>, Channel> {
            val byKey = HashMap<Pair<Long, Long>, Channel>()
            channels.forEach { channel -> channel.allVariantRawIds().forEach { byKey.putIfAbsent(channel.providerId to it, channel) } }
            return byKey
        }
    }
}
