/*
 * Returns a copy of the shelves with both favorite lists and both continue-watching lists
 * replaced, while other fields come from the receiver.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Series

internal fun DashboardContentShelves.withFavorites(
    favoriteMovies: List<Movie>,
    favoriteSeries: List<Series>,
    continueWatchingMovies: List<PlaybackHistory>,
    continueWatchingSeries: List<PlaybackHistory>
): DashboardContentShelves = copy(
    favoriteMovies = favoriteMovies,
    favoriteSeries = favoriteSeries,
    continueWatchingMovies = continueWatchingMovies,
    continueWatchingSeries = continueWatchingSeries
)
