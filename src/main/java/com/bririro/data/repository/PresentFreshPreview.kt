/*
 * Presents fresh-preview movies with the settings, then keeps only the leading results.
 */
package com.bririro.data.repository

import com.bririro.data.util.MoviePresentationSettings
import com.bririro.data.util.buildPresentedMovies
import com.bririro.domain.model.Movie

internal suspend fun presentFreshPreview(
    movies: List<Movie>,
    settings: MoviePresentationSettings,
    limit: Int
): List<Movie> =
    buildPresentedMovies(movies, settings).take(limit)
