/*
 * Streams MovieLibraryLensDependencies for one provider by combining four repository flows: movie
 * favorites, recent playback history, top-rated previews and fresh previews. combine emits only
 * once every source has produced a value, then emits a new bundle whenever any source changes,
 * reusing the latest values of the others. emitAll suspends for as long as the combined flow keeps
 * running.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<MovieLibraryLensDependencies>.emitMovieLibraryLens(
    viewModel: MoviesViewModel,
    provider: Provider
) {
    // History is capped at 24 entries, while updateMovieLibraryLens keeps at most 18 after it
    // filters to movies and drops repeats.
    emitAll(
        combine(
            viewModel.favoriteRepository.getAllFavorites(
                providerId = provider.id,
                contentType = ContentType.MOVIE
            ),
            viewModel.playbackHistoryRepository.getRecentlyWatchedByProvider(
                providerId = provider.id,
                limit = 24
            ),
            viewModel.movieRepository.getTopRatedPreview(
                providerId = provider.id,
                limit = 18
            ),
            viewModel.movieRepository.getFreshPreview(
                providerId = provider.id,
                limit = 18
            )
        ) { allFavorites, history, topRated, fresh ->
            MovieLibraryLensDependencies(provider.id, allFavorites, history, topRated, fresh)
        }
    )
}
