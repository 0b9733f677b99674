/*
 * Shows a favorite movie as a shared movie card and reports the tapped movie to the caller.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririro.domain.model.Movie

@Composable
internal fun DashboardFavoriteMovieCard(movie: Movie, onMovieClick: (Movie) -> Unit) {
    // The click lambda is remembered per callback and movie, so the card gets the same lambda
    // across recompositions.
    com.bririro.app.ui.components.MovieCard(
        movie = movie,
        onClick = remember(onMovieClick, movie) { { onMovieClick(movie) } },
    )
}
