/*
 * Loads one movie for the detail page and keeps a single state flow current as the id, the
 * repository's movie flow or the playback history change. The id lives in its own flow, seeded
 * from the saved "movieId" argument, so choosing another version only replaces that value.
 * flatMapLatest and collectLatest then cancel the work for the previous movie. For each movie, the
 * versions and one page of same-category titles are fetched once, and state is re-emitted on every
 * history change. Download and version choice read the movie from current state and do nothing
 * before one has loaded.
 */
package com.bririro.app.ui.screens.movies

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.download.VodDownloadManager
import com.bririro.data.preferences.PreferencesRepository
import com.bririro.data.repository.MovieRepositoryImpl
import com.bririro.data.repository.PlaybackHistoryRepositoryImpl
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * isLoading starts true so the page shows its loading text. A null movie with isLoading false is
 * the not-found case.
 */
data class MovieDetailUiState(
    val isLoading: Boolean = true,
    val movie: Movie? = null,
    val related: List<Movie> = emptyList(),
    val resumePositionMs: Long = 0L,
    val versions: List<Movie> = emptyList(),
)

@OptIn(ExperimentalCoroutinesApi::class)
class MovieDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val movieRepository: MovieRepositoryImpl,
    private val preferencesRepository: PreferencesRepository,
    private val playbackHistoryRepository: PlaybackHistoryRepositoryImpl,
    private val downloadManager: VodDownloadManager,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MovieDetailUiState())
    val uiState: StateFlow<MovieDetailUiState> = _uiState
    /**
     * A missing argument becomes 0L, which is then looked up like any other id.
     */
    private val movieId = MutableStateFlow(savedStateHandle.get<Long>("movieId") ?: 0L)

    init {
        viewModelScope.launch {
            // The history collection below never returns by itself, so collectLatest cancelling it
            // is what lets a new movie emission take over.
            movieId.flatMapLatest(movieRepository::getMovie).collectLatest { movie ->
                if (movie == null) {
                    _uiState.update { it.copy(isLoading = false, movie = null) }
                    return@collectLatest
                }
                // Related titles are the others of the same category, its own versions left out.
                val versions = movieRepository.getVariants(movie)
                // Asking for RELATED_LIMIT + 1 = 13 leaves 12 once the current movie is dropped.
                // Removed versions can leave fewer, and a movie with no category gets an empty
                // list.
                val related = movie.categoryId?.let { categoryId ->
                    movieRepository.getMoviesPage(movie.providerId, categoryId, RELATED_LIMIT + 1).first()
                        .filter { related -> related.id != movie.id && versions.none { it.id == related.id } }
                }.orEmpty()
                // The resume point follows the history, which the player writes while this page waits behind it.
                playbackHistoryRepository.observePlaybackHistory(movie.providerId, ContentType.MOVIE, movie.id).collect { history ->
                    _uiState.update { MovieDetailUiState(isLoading = false, movie = movie, related = related.take(RELATED_LIMIT), resumePositionMs = history?.resumePositionMs ?: 0L, versions = versions) }
                }
            }
        }
    }

    /** Shows the picked version and keeps it as the one the library shows for the title under Balanced and My last choice. */
    fun selectVariant(rawMovieId: Long) {
        // Without a loaded movie there is no provider or group to store the choice under, so
        // nothing happens.
        val movie = _uiState.value.movie ?: return
        viewModelScope.launch {
            // The preference is written before the id changes in the same coroutine, so the stored
            // choice is in place when the new load starts.
            preferencesRepository.setPreferredVodVariant(movie.providerId, movie.logicalGroupId, rawMovieId)
            movieId.value = rawMovieId
        }
    }

    fun download() {
        // Without a loaded movie, this does nothing.
        _uiState.value.movie?.let(downloadManager::start)
    }

    private companion object {
        const val RELATED_LIMIT = 12
    }
}
