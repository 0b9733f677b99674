/*
 * Converts provider browse entities to domain movies in their list order and passes them with the
 * settings to buildPresentedMovies.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.util.MoviePresentationSettings
import com.bririro.data.util.buildPresentedMovies
import com.bririro.domain.model.Movie

private suspend fun presentProviderMovies(
    list: List<MovieBrowseEntity>,
    settings: MoviePresentationSettings
): List<Movie> =
    buildPresentedMovies(list.map(MovieBrowseEntity::toDomain), settings)
