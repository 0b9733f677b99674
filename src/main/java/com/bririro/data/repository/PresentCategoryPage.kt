/*
 * Applies the presentation settings to an already mapped category page by delegating entirely to
 * buildPresentedMovies.
 */
package com.bririro.data.repository

import com.bririro.data.util.MoviePresentationSettings
import com.bririro.data.util.buildPresentedMovies
import com.bririro.domain.model.Movie

internal suspend fun presentCategoryPage(
    movies: List<Movie>,
    settings: MoviePresentationSettings
): List<Movie> =
    buildPresentedMovies(movies, settings)
