/*
 * Swaps in new top-rated movies via copy, keeping the other shelves.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Movie

internal fun DashboardContentShelves.withTopRated(topRatedMovies: List<Movie>): DashboardContentShelves = copy(topRatedMovies = topRatedMovies)
