/*
 * Builds the four movie library lens preview rows from one dependencies snapshot and publishes
 * them in a single UI state update. Favorite and continue-watching ids become movies through a
 * one-shot repository read, while top-rated and fresh arrive as movies already, and every row is
 * passed through markMovieFavorites with the ungrouped favorite ids.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Movie
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.updateMovieLibraryLens(
    dependencies: MovieLibraryLensDependencies
) {
    // Ids of all movie favorites outside of custom groups, used for marking
    val globalFavoriteIds = dependencies.allFavorites
        .asSequence()
        .filter { it.groupId == null }
        .map { it.contentId }
        .toSet()
    val favoriteSourceIds = dependencies.allFavorites
        .asSequence()
        .filter { it.groupId == null }
        .sortedBy { it.position }
        .map { it.contentId }
        .take(18)
        .toList()
    // Sorting newest first lets distinctBy keep each movie's latest watch, so entries A, B, A
    // watched at times 3, 2, 1 yield A, B.
    val continueSourceIds = dependencies.history
        .asSequence()
        .filter { it.contentType == ContentType.MOVIE }
        .sortedByDescending { it.lastWatchedAt }
        .distinctBy { it.contentId }
        .map { it.contentId }
        .take(18)
        .toList()

    // An empty id list skips the lookup, and first() reads one snapshot, so later repository
    // changes appear only through a new dependencies emission.
    val favorites = if (favoriteSourceIds.isEmpty()) emptyList() else {
        orderByIds(movieRepository.getMoviesByIds(favoriteSourceIds).first(), favoriteSourceIds)
    }
    val favoritePreview = markMovieFavorites(favorites, globalFavoriteIds)

    val continueWatching = if (continueSourceIds.isEmpty()) emptyList() else {
        orderByIds(movieRepository.getMoviesByIds(continueSourceIds).first(), continueSourceIds)
    }
    val continuePreview = markMovieFavorites(continueWatching, globalFavoriteIds)

    val topRatedPreview = markMovieFavorites(dependencies.topRated, globalFavoriteIds)
    val freshPreview = markMovieFavorites(dependencies.fresh, globalFavoriteIds)

    _uiState.update {
        // Empty rows are removed from the map, so a lens with nothing to show has no entry at all.
        it.copy(
            libraryLensPreviews = mapOf(
                MovieLibraryLens.FAVORITES to favoritePreview,
                MovieLibraryLens.CONTINUE to continuePreview,
                MovieLibraryLens.TOP_RATED to topRatedPreview,
                MovieLibraryLens.FRESH to freshPreview
            ).filterValues(List<Movie>::isNotEmpty)
        )
    }
}
