/*
 * Takes the continue-watching shelf apart into its items, series and degraded flag, and packs them
 * with the channel, movie and series lists into one DashboardContentShelves value.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

/**
 * Uses named arguments, so the two channel lists cannot be swapped by argument order.
 */
internal suspend fun combineContentShelves(
    favoriteChannels: List<Channel>,
    recentChannels: List<Channel>,
    continueWatchingShelf: ContinueWatchingShelf,
    recentMovies: List<Movie>,
    recentSeries: List<Series>
) = DashboardContentShelves(
    favoriteChannels = favoriteChannels,
    recentChannels = recentChannels,
    continueWatching = continueWatchingShelf.items,
    continueWatchingSeries = continueWatchingShelf.series,
    isContinueWatchingDegraded = continueWatchingShelf.isDegraded,
    recentMovies = recentMovies,
    recentSeries = recentSeries
)
