/*
 * Builds the series screen's library lens previews from one SeriesLibraryLensDependencies snapshot
 * and stores them in the UI state. Favorite and continue-watching ids are looked up through
 * seriesRepository and passed to orderByIds with their id lists, while top-rated and fresh lists
 * are used as given. Every row then goes through markSeriesFavorites.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal suspend fun SeriesViewModel.applySeriesLibraryLens(dependencies: SeriesLibraryLensDependencies) {
    // Only favorites with a null groupId count, both for marking rows and for the favorites row.
    val globalFavoriteIds = dependencies.allFavorites
        .asSequence()
        .filter { it.groupId == null }
        .map { it.contentId }
        .toSet()
    val favoriteIds = dependencies.allFavorites
        .asSequence()
        .filter { it.groupId == null }
        .sortedBy { it.position }
        .map { it.contentId }
        .take(18)
        .toList()
    // Episodes fold into their series: seriesId is used when present, so after the newest-first
    // sort distinctBy keeps each series' latest entry.
    val continueIds = dependencies.history
        .asSequence()
        .filter { it.contentType == ContentType.SERIES || it.contentType == ContentType.SERIES_EPISODE }
        .sortedByDescending { it.lastWatchedAt }
        .distinctBy { it.seriesId ?: it.contentId }
        .map { it.seriesId ?: it.contentId }
        .take(18)
        .toList()
    // Empty id lists skip the repository lookup entirely.
    val favoritePreview = markSeriesFavorites(
        if (favoriteIds.isEmpty()) emptyList()
        else orderByIds(seriesRepository.getSeriesByIds(favoriteIds).first(), favoriteIds),
        globalFavoriteIds
    )
    val continuePreview = markSeriesFavorites(
        if (continueIds.isEmpty()) emptyList()
        else orderByIds(seriesRepository.getSeriesByIds(continueIds).first(), continueIds),
        globalFavoriteIds
    )
    // filterValues drops empty previews, so the map can hold fewer than four lenses.
    _uiState.update { current ->
        current.copy(
            seriesLibraryLensPreviews = mapOf(
                SeriesLibraryLens.FAVORITES to favoritePreview,
                SeriesLibraryLens.CONTINUE to continuePreview,
                SeriesLibraryLens.TOP_RATED to markSeriesFavorites(dependencies.topRated, globalFavoriteIds),
                SeriesLibraryLens.FRESH to markSeriesFavorites(dependencies.fresh, globalFavoriteIds)
            ).filterValues { it.isNotEmpty() }
        )
    }
}
