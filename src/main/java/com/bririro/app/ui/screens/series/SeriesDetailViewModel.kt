/*
 * Loads one series for the provider in use and keeps its seasons, versions, favorite flag, resume
 * episode, unwatched count and cast flag current. At construction it collects the active provider
 * into ProviderFlowCollector, and collects cast events combined with the seasons into
 * CastPlaybackEventCollector. loadSeriesDetailsForProvider does the load and then starts a history
 * watcher job, cancelling any earlier one. The screen reads _uiState, _seasons and _variants
 * separately. Favorite and version changes run in viewModelScope through helper functions.
 */
package com.bririro.app.ui.screens.series

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.cast.CastPlaybackCoordinator
import com.bririro.app.cast.CastPlaybackEvent
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.FavoriteRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.data.repository.ProviderRepositoryImpl
import com.bririro.data.repository.SeriesRepositoryImpl
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Season
import com.bririro.domain.model.VodSeriesVariant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeriesDetailViewModel(
    savedStateHandle: SavedStateHandle,
    providerRepository: ProviderRepositoryImpl,
    private val seriesRepository: SeriesRepositoryImpl,
    internal val favoriteRepository: FavoriteRepositoryImpl,
    internal val preferencesRepository: PreferencesRepository,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    castCoordinator: CastPlaybackCoordinator,
) : ViewModel() {
    /**
     * The state starts as loading, so the screen shows the loading text before the first load
     * finishes.
     */
    internal val _uiState = MutableStateFlow(SeriesDetailUiState(isLoading = true))
    val uiState: StateFlow<SeriesDetailUiState> = _uiState
    private val _seasons = MutableStateFlow<List<Season>>(emptyList())
    val seasons: StateFlow<List<Season>> = _seasons
    private val _variants = MutableStateFlow<List<VodSeriesVariant>>(emptyList())
    val variants: StateFlow<List<VodSeriesVariant>> = _variants
    internal var providerDetailJob: Job? = null
    private var unwatchedJob: Job? = null
    /**
     * A route without a seriesId gives 0.
     */
    val seriesId: Long = savedStateHandle.get<Long>("seriesId") ?: 0L

    init {
        viewModelScope.launch { providerRepository.getActiveProvider().collect(ProviderFlowCollector(this@SeriesDetailViewModel, viewModelScope)) }
        // The latest event is read again once the episodes are in, to tell whether it is one of them.
        viewModelScope.launch { castCoordinator.events.combine(_seasons) { event, _ -> event }.collect(CastPlaybackEventCollector(this@SeriesDetailViewModel)) }
    }

    /** The series' own provider, which may differ from the active one after a switch. */
    suspend fun resolveEffectiveProviderId(providerId: Long): Long = seriesRepository.getSeries(seriesId)?.providerId ?: providerId

    suspend fun loadSeriesDetailsForProvider(providerId: Long, seriesId: Long) {
        // Cancelling the previous watcher keeps an older load's history flow from overwriting
        // resumeEpisode or the unwatched count.
        unwatchedJob?.cancel()
        _uiState.update { it.copy(isLoading = true, error = null) }
        // A series stored under another provider counts as not found. Loading stops there with
        // that error, and seasons and variants are not updated.
        val series = seriesRepository.getSeries(seriesId)?.takeIf { it.providerId == providerId }
        if (series == null) {
            _uiState.update { it.copy(isLoading = false, error = "Series not found") }
            return
        }
        val seasons = try {
            // Episodes are sorted within each season by EpisodeNumberComparator; the seasons keep
            // the order the repository returned.
            seriesRepository.getSeasons(series.id).map { it.copy(episodes = it.episodes.sortedWith(EpisodeNumberComparator())) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The series is kept in the state, so the header can still show next to the error.
            // _seasons keeps its previous value.
            _uiState.update { it.copy(isLoading = false, series = series, error = e.message ?: "Episodes could not be loaded") }
            return
        }
        // A series counts as a favorite only through an entry with its id and no groupId. first
        // takes one snapshot, so later favorite changes are not followed here.
        val isFavorite = favoriteRepository.getAllFavorites(providerId, ContentType.SERIES).first()
            .any { it.contentId == series.id && it.groupId == null }
        // The episode watched last is the one to resume, and its season opens first.
        val lastWatched = playbackHistoryRepository.getSeriesHistory(providerId, series.id).first().firstOrNull()
        // This flattened list is also captured by the watcher below, so episodes loaded later are
        // not counted until the next load.
        val episodes = seasons.flatMap { it.episodes }
        // With no history, lastWatched is null and no episode is offered for resume.
        val resumeEpisode = episodes.find { it.id == lastWatched?.contentId }
        _seasons.value = seasons
        _variants.value = seriesRepository.getVariants(series)
        _uiState.update {
            it.copy(
                isLoading = false,
                series = series.copy(isFavorite = isFavorite),
                selectedSeason = seasons.find { season -> season.seasonNumber == resumeEpisode?.seasonNumber } ?: seasons.firstOrNull(),
                resumeEpisode = resumeEpisode,
            )
        }
        // The resume episode follows the history, as the player writes it. An episode counts as
        // watched once it played to the end, which clears its resume point.
        unwatchedJob = viewModelScope.launch {
            // Each history emission first refreshes resumeEpisode and then counts the episodes not
            // in the watched set. For example, 10 episodes with 3 history entries at 0 ms and one
            // at 120000 ms gives 7 unwatched.
            playbackHistoryRepository.getSeriesHistory(providerId, series.id)
                .onEach { history -> _uiState.update { state -> state.copy(resumeEpisode = episodes.find { it.id == history.firstOrNull()?.contentId }) } }
                .map { history ->
                    val watched = history.filter { it.resumePositionMs == 0L }.map { it.contentId }.toSet()
                    episodes.count { it.id !in watched }
                }
                .collect(UnwatchedCountCollector(this@SeriesDetailViewModel))
        }
    }

    /** The page shows whether this series is on a cast receiver; a failed cast ends it. */
    fun handleCastPlaybackEvent(event: CastPlaybackEvent) {
        // Only a Started event carries a url. isCasting becomes true when that url is the stream
        // of an episode in the loaded seasons, so a cast of another title leaves it false.
        val url = (event as? CastPlaybackEvent.Started)?.requestedUrl
        _uiState.update { it.copy(isCasting = _seasons.value.any { season -> season.episodes.any { episode -> episode.streamUrl == url } }) }
    }

    fun toggleFavorite() {
        // Toggling needs a loaded series; before that, the call does nothing.
        val series = _uiState.value.series ?: return
        viewModelScope.launch { applyFavoriteToggle(this@SeriesDetailViewModel, series) }
    }

    fun selectVariant(rawSeriesId: Long) {
        // Likewise, a version change is ignored until a series is loaded.
        val series = _uiState.value.series ?: return
        viewModelScope.launch { runSeriesVariantSelection(this@SeriesDetailViewModel, series, rawSeriesId) }
    }

    fun selectSeason(season: Season) {
        // Only the displayed season changes; nothing is reloaded.
        _uiState.update { it.copy(selectedSeason = season) }
    }
}
