/*
 * Returns a copy of the shelves with only the recommended movies replaced.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie

internal fun DashboardContentShelves.withRecommended(recommendedMovies: List<Movie>): DashboardContentShelves = copy(recommendedMovies = recommendedMovies)
